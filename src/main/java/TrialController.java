/**
 * Use-limited trial screen.
 *
 * <p>Reads the link and limit parameters, keeps a use counter in the
 * "pc" record, and builds the pages shown while the trial runs or
 * after it has run out.</p>
 */
public final class TrialController
implements Runnable
{
    Menu                   current;
    private Menu[] pages;
    /**
     * Parameter 10; when it is absent the whole controller is off, and every method returns its
     * disabled value.
     */
    private String         linkToken;
    /**
     * Index into pages: 0 normally, 1 once uses go past the limit, 2 after key 4.
     */
    int                  stage             = 0;
    int                  lastStage;
    int                  timeoutMs;
    boolean            finished;
    /**
     * Stored as one byte in the "pc" record, so values above 127 come back negative when read.
     */
    private int        useCount;
    /**
     * Zero or absent means no limit, and no use is counted.
     */
    private int        maxUses;
    private boolean    linkEnabled;
    boolean                enabled;
    boolean                stopped;

    /**
     * Each construction with a nonzero limit counts and saves one use before any page is shown.
     * Example: a limit of 3 lets launches 1 to 3 through and puts launch 4 on stage 1. A
     * non-numeric parameter throws NumberFormatException.
     */
    public TrialController()
    {
        String v;
        linkToken = Renderer.getParam(10);
        enabled = (linkToken != null);
        linkEnabled = !"nolink".equals(linkToken);
        if ((v = Renderer.getParam(11)) != null)
        {
            // The parameter is in seconds.
            timeoutMs = Integer.parseInt(v) * 1000;
        }
        if ((v = Renderer.getParam(12)) != null)
        {
            maxUses = Integer.parseInt(v);
            if (maxUses != 0)
            {
                byte[] buf;
                if ((buf = Renderer.loadBytes("pc")) != null)
                {
                    useCount = buf[0];
                }
                else
                {
                    buf = new byte[1];
                }
                useCount++;
                buf[0] = (byte)useCount;
                Renderer.saveBytes("pc", buf, 0x01);
                if (useCount > maxUses)
                {
                    stage = 0x01;
                }
            }
        }
    }

    /**
     * Returns false when the key is not handled here. Key 2 flushes settings and picks stage 0 or
     * 1 by the use count; key 4 picks stage 2.
     */
    public final boolean handleKey(int key)
    {
        if (!enabled)
        {
            return false;
        }
        if (key == 0x02)
        {
            Renderer.flushSettings();
            if (useCount > maxUses)
            {
                stage = 0x01;
            }
            else
            {
                stage = 0;
            }
            return true;
        }
        if (key == 0x04)
        {
            finished = false;
            stage = 0x02;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 0 while running, and 4 on the tick the trial page is left.
     */
    public final int update(int delta)
    {
        if (!enabled)
        {
            return 0x02;
        }
        if (stopped)
        {
            return 0;
        }
        int result = 0;
        if (pages == null)
        {
            buildPages();
        }
        // Switching pages uses a whole tick; events are polled only on later ticks.
        if ((current == null) || (current != pages[stage]))
        {
            current = pages[stage];
            current.enter();
        }
        else
        {
            int[] evt;
            if ((evt = current.pollEvent(delta)) != null)
            {
                // These codes match the item flags set in buildPages: 24 opens the link, 6 stops,
                // and 1 and 5 finish.
                if (evt[1] == 1)
                {
                    finished = true;
                    result = 0x04;
                }
                else if (evt[1] == 24)
                {
                    Checker.openLink(linkToken);
                    stopped = true;
                }
                else if (evt[1] == 5)
                {
                    finished = true;
                    result = 0x04;
                }
                else if (evt[1] == 6)
                {
                    stopped = true;
                }
            }
        }
        // Clearing pages and current makes the next update rebuild the pages with fresh text.
        if (result != 0)
        {
            stage = 0;
            Renderer.resetTrial();
            pages = null;
            current = null;
        }
        if (stopped)
        {
            try
            {
                // Any exception from shutting down is ignored, and stopped keeps update returning
                // 0.
                Checker.midlet.destroyApp(false);
            }
            catch (Exception _ex) {}
        }
        return result;
    }

    public final void run() {}

    public final void buildPages()
    {
        String desc = Renderer.getText(108);
        String items;
        if (maxUses > 0)
        {
            // The remaining count includes the current use: a limit of 5 with useCount 2 shows 4.
            desc = (new StringBuffer()).append(desc).append("\\n").append(Renderer.format(Renderer.getText(109), (new String[]{
                (new StringBuffer()).append("").append(maxUses - useCount + 1).toString()
            }))).toString();
            if (useCount > maxUses)
            {
                items = Renderer.getText(110);
            }
            else
            {
                items = Renderer.getText(111);
            }
        }
        else
        {
            items = Renderer.getText(111);
        }
        String expiredText;
        String innerMsg;
        if (linkEnabled)
        {
            // When the link is on, building the pages also opens dialog 24.
            Renderer.showDialog(24, 112, ((String []) (null)), 0);
            expiredText = (new StringBuffer()).append(items).append("\\n").append(Renderer.getText(113)).toString();
            innerMsg = Renderer.getText(114);
        }
        else
        {
            innerMsg = Renderer.getText(115);
            expiredText = (new StringBuffer()).append(items).append("\\n").append(innerMsg).toString();
        }
        // Three pages, one for each stage value handleKey and the constructor can set.
        pages = (new Menu[0x03]);
        String title = Renderer.getText(116);
        pages[0] = new Menu();
        pages[0].setStyle(0x01, 0x02, 0);
        pages[0].setHeader(title, ((String) (null)), 0x01);
        pages[0].addItem(0x01, 0x01, desc, ((String) (null)), 0);
        pages[0].itemFlags[0] = 0x01;
        pages[0].place(Renderer.getWidth(), Renderer.getHeight(), false);
        pages[1] = new Menu();
        pages[1].setStyle(0x01, 0x02, 0);
        pages[1].setHeader(title, ((String) (null)), 0x01);
        pages[1].addItem(0x01, 0x01, expiredText, ((String) (null)), 0);
        if (linkEnabled)
        {
            // 0x18 is 24, the event update handles by opening the link; 0x06 stops and 0x05
            // finishes.
            pages[1].itemFlags[0] = 0x18;
        }
        pages[1].itemFlags[1] = 0x06;
        pages[1].place(Renderer.getWidth(), Renderer.getHeight(), false);
        pages[2] = new Menu();
        pages[2].setStyle(0x01, 0x02, 0);
        pages[2].setHeader(title, ((String) (null)), 0x01);
        pages[2].addItem(0x01, 0x01, innerMsg, ((String) (null)), 0);
        if (linkEnabled)
        {
            pages[2].itemFlags[0] = 0x18;
        }
        if (useCount > maxUses)
        {
            pages[2].itemFlags[1] = 0x06;
        }
        else
        {
            pages[2].itemFlags[1] = 0x05;
        }
        pages[2].place(Renderer.getWidth(), Renderer.getHeight(), false);
    }

    public final String getLink()
    {
        if (!enabled)
        {
            return null;
        }
        return Renderer.getText(50);
    }

    /**
     * Returns the same codes update uses: 4 when enabled, 2 when not.
     */
    public final int getStage()
    {
        if (enabled)
        {
            return 0x04;
        }
        return 0x02;
    }
}
