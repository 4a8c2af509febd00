/*
 * Static debug settings: a five-slot message buffer with its count, the last message and tag, an
 * enabled flag that starts off, a start time, a 10000 timeout, a small monospace font and a log
 * level.
 */
import javax.microedition.lcdui.Font;

public class Debug
{
	static private String[] messages = new String[5];
    static private int messageCount = 0;
    static private String lastMessage = "";
    static private String lastTag = "";
    static private boolean enabled = false;
    static private long startTime = 0;
    static private long timeout = 10000;
    static private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static private int logLevel = 0;

	public static void logMessage(String message)
	{
	}

	public static void assertCondition(boolean condition, String message)
	{
	}
}
