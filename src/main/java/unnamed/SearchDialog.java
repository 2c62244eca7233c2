/*
 * A search form that holds one text field and an exclusive list of search engines, kept as a
 * single static instance. show builds a fresh instance and marks it active. The caller then polls
 * isActive, isConfirmed and getResult. OK builds the result by filling the chosen engine's
 * template with the typed text, and close drops the instance.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 搜索对话框：输入搜索词并选择搜索引擎
 *
 */
public final class SearchDialog extends Form implements CommandListener {

	//  对话框命令
	private Command				backCommand		= new Command("\u8fd4\u56de", Command.BACK, 2);		// 关闭
	private Command				okCommand		= new Command("\u786e\u5b9a", Command.OK, 1);		// 确定
	private Command				clearCommand	= new Command("\u6e05\u7a7a", Command.ITEM, 3);		// 清除文本框中已输入的文字
	private Command				copyCommand		= new Command("\u590d\u5236", Command.ITEM, 2);	// 复制已输入的文字到剪贴板
	private Command				pasteCommand	= new Command("\u7c98\u8d34", Command.ITEM, 2);	// 从剪贴板粘贴文字

	/**
	 * show replaces this on every call, and the static getters return false or null while it is
	 * unset.
	 */
	private static SearchDialog	instance;
	private TextField			queryField;								// 搜索词的文本框
	private ChoiceGroup			engineChoice;								// 搜索引擎选择列表
	private boolean				active;									// 对话框是否处于活动状态
	private boolean				confirmed;								// 是否已按确定
	private String				result;									// 由搜索模板和搜索词生成的结果
	private String[]			formats;								// 各搜索引擎对应的搜索模板

	/** 获取确定后生成的搜索结果 */
	public static String getResult() {
		// result stays null until OK is pressed, and the trim happens on read, not when the result
		// is stored.
		if (instance == null || instance.result == null) return null;
		return instance.result.trim();
	}

	private SearchDialog(String title) {
		super(title);
		addCommand(okCommand);
		addCommand(backCommand);
		addCommand(clearCommand);
		addCommand(copyCommand);
		addCommand(pasteCommand);
		setCommandListener(this);
	}

	/** 是否已按确定 */
	public static boolean isConfirmed() {
		if (instance == null) return false;
		return instance.confirmed;
	}

	/** 对话框是否被激活 */
	public static boolean isActive() {
		if (instance == null) return false;
		return instance.active;
	}

	/** 
	 * 显示搜索对话框
	 * @param title 对话框标题
	 * @param itemTitles 搜索引擎名称
	 * @param itemIcons 搜索引擎图标
	 * @param formats 各搜索引擎对应的搜索模板
	 * @return 搜索对话框
	 */
	public static Displayable show(String title, String noText, int maxSearch, String[] itemTitles, Image[] itemIcons, String[] formats) {
		instance = new SearchDialog(title);
		// Input is capped at 100 characters. truncate passes null through, so the field starts
		// with no text.
		instance.queryField = new TextField(null, truncate(null, 100), 100, TextField.ANY);
		// The selected index of this list is used directly as an index into formats. formats
		// therefore needs an entry for each engine title.
		instance.engineChoice = new ChoiceGroup("\u641c\u7d22\u5f15\u64ce", ChoiceGroup.EXCLUSIVE, itemTitles, itemIcons);
		instance.append(instance.queryField);
		instance.append(instance.engineChoice);
		instance.formats = formats;
		// 活动
		instance.active = true;
		return instance;
	}

	/** 关闭对话框 */
	public static void close() {
		instance.queryField = null;
		instance.engineChoice = null;
		instance = null;
	}

	/**
	 * 截断字符串以便放到文本框中
	 * @param p 文本内容
	 * @param length 文本框允许的最大字符数
	 * @return 适合文本框显示的文本内容
	 */
	private static String truncate(String p, int length) {
		if (p != null && p.length() > length) p = p.substring(0, length);
		return p;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// For example, choosing the second engine fills formats[1] with the field's untrimmed
			// text.
			result = UrlUtil.fillTemplate(formats[engineChoice.getSelectedIndex()], queryField.getString());
			active = false;
			confirmed = true;
			return;
		}
		// Back clears active but leaves confirmed false, which lets the caller tell a cancel from
		// an OK.
		if (c == backCommand) {
			active = false;
			return;
		}
		if (c == copyCommand) {
			// clipboard is shared by copy and paste.
			Application.a.clipboard = queryField.getString();
			return;
		}
		if (c == clearCommand) {
			// "" rather than null: MicroEmulator's TextField throws on null
			queryField.setString("");
			return;
		}
		if (c == pasteCommand) {
			// an empty clipboard leaves the text as it is
			if (Application.a.clipboard == null) return;
			// Paste replaces the whole text rather than inserting at the cursor. A 150-character
			// clipboard yields only its first 100 characters.
			queryField.setString(truncate(Application.a.clipboard, queryField.getMaxSize()));
			return;
		}
	}
}
