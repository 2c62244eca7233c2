/*
 * Shows a text box for editing one string and records the outcome for callers to poll. show builds
 * a new instance, keeps it in a static field and marks it active. OK stores the trimmed text and
 * sets accepted, Back only clears active, and copy, paste and clear work through
 * Application.a.clipboard. The static getters read the current instance and return null or false
 * once dismiss has dropped it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class TextEditor
extends TextBox
implements CommandListener {
    private static TextEditor instance;
    private String text;
    private boolean active;
    private boolean accepted;
    private Command okCommand;
    private Command backCommand;
    private Command clearCommand;
    private Command copyCommand;
    private Command pasteCommand;

    private TextEditor(String title, String initialText, int maxSize, int contraints) {
        super(title, initialText, maxSize, contraints);
        this.backCommand = new Command("返回", Command.BACK, 2);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.clearCommand = new Command("清空", Command.ITEM, 3);
        this.copyCommand = new Command("复制", Command.ITEM, 2);

        this.addCommand(this.okCommand);
        this.addCommand(this.copyCommand);

        // Paste is added only for unconstrained text, so constrained boxes never receive clipboard
        // text.
        if (contraints == TextField.ANY) {
            this.pasteCommand = new Command("粘贴", Command.ITEM, 2);
            this.addCommand(this.pasteCommand);
        }
        this.addCommand(this.clearCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command p_command, Displayable p_displayable) {
        if (p_command == this.okCommand) {
            if (instance != null) {
                // Stores the trimmed text; after Back, text stays as it was given to show.
                this.text = instance.getString().trim();
            }
            this.active = false;
            this.accepted = true;
            return;
        } else {
            if (p_command == this.backCommand) {
                this.active = false;
                return;
            } else if (p_command == this.copyCommand) {
                // Copy and paste share Application.a.clipboard.
                Application.a.clipboard = instance.getString();
                return;
            } else if (p_command == this.clearCommand) {
                // "" rather than null: MicroEmulator's TextBox throws on null
                instance.setString("");
                return;
            } else {
                if (p_command != this.pasteCommand) return;
                // an empty clipboard leaves the text as it is
                if (Application.a.clipboard == null) return;
                // Pasted text replaces the whole content, cut to the box's maximum size.
                instance.setString(TextEditor.truncate(Application.a.clipboard, instance.getMaxSize()));
            }
        }
    }

    public static String getText() {
        if (instance == null) {
            return null;
        }
        return instance.text;
    }

    public static boolean isAccepted() {
        if (instance == null) {
            return false;
        }
        return instance.accepted;
    }

    public static boolean isActive() {
        if (instance == null) {
            return false;
        }
        return instance.active;
    }

    public static Displayable show(String title, String text, int maxSize, int constraints) {
        try {
            // If the constructor throws, for example on text the constraints refuse, the box is
            // opened empty instead.
            instance = new TextEditor(title, TextEditor.truncate(text, maxSize), maxSize, constraints);
        }
        catch (Exception e) {
            instance = new TextEditor(title, null, maxSize, constraints);
        }
        instance.active = true;
        // text keeps the untruncated original, which getText returns until OK replaces it.
        instance.text = text;
        return instance;
    }

    public static void dismiss() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Keeps the first p_maxLength characters, so "abcdef" with 4 gives "abcd"; null is returned as
     * it is.
     */
    private static String truncate(String p_text, int p_maxLength) {
        if (p_text != null && p_text.length() > p_maxLength) {
            p_text = p_text.substring(0, p_maxLength);
        }
        return p_text;
    }
}
