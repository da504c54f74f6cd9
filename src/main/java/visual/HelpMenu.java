/*
 * Shows a help list whose entries open read-only text forms, plus a leading entry that opens a
 * support page through MIDP2Helper when running on MIDP 2. The constructor builds the list and
 * makes it current at once. Selecting an entry creates a HelpMenuForm that displays that entry's
 * text and returns to this same list when its back command fires.
 */
package visual;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import util.MIDP2Helper;
import util.ResourceManager;

// help menu
public class HelpMenu extends List implements CommandListener
{
    private Command backCmd;

    /**
     * Resolved once at class load. Positions must match the order of the three help entries
     * appended in the constructor, because one selection index picks from both arrays.
     */
    private static final String[] titles = new String[] {
        ResourceManager.instance.getString(ResourceManager.HM_INTRO),
        ResourceManager.instance.getString(ResourceManager.HM_HOW_USE),
        ResourceManager.instance.getString(ResourceManager.HM_ABOUT)
    };
    private static final String[] texts = new String[] {
        ResourceManager.instance.getString(ResourceManager.HM_INTRO_TEXT),
        ResourceManager.instance.getString(ResourceManager.HM_HOW_USE_TEXT),
        ResourceManager.instance.getString(ResourceManager.HM_ABOUT_TEXT)
    };

    public HelpMenu()
    {
        super(ResourceManager.instance.getString(ResourceManager.TL_HELP_CMD), List.IMPLICIT);

        // HelpMenuForm reuses this same Command object, so both listeners can recognise it by
        // identity comparison.
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.SM_BACK_CMD),
                IMLoader.backKey, 1);

        // on MIDP 2 the first entry opens the support page
        if(IMLoader.getInstance().midpVersion == 2)
            append(ResourceManager.instance.getString(ResourceManager.IMPLUS_SUPPORT), null);

        append(ResourceManager.instance.getString(ResourceManager.HM_INTRO), null);
        append(ResourceManager.instance.getString(ResourceManager.HM_HOW_USE), null);
        append(ResourceManager.instance.getString(ResourceManager.HM_ABOUT), null);

        addCommand(backCmd);
        setCommandListener(this);

        IMLoader.setSafeCurrent(this);
    }

    public void commandAction(Command cmd, Displayable d)
    {
        if(cmd == backCmd)
        {
            // Back leaves help entirely and returns to the list supplied by
            // IMLoader.getVisualTrList().
            IMLoader.setSafeCurrent(IMLoader.getVisualTrList());
        }
        else if(cmd == List.SELECT_COMMAND)
        {
            int selected = getSelectedIndex();
            // getSelectedIndex gives -1 when nothing is selected, so there is nothing to open.
            if(selected < 0)
                return;

            if(IMLoader.getInstance().midpVersion == 2 && selected == 0)
            {
                try
                {
                    // Any exception while opening the support page is swallowed, so the list
                    // simply stays shown.
                    MIDP2Helper midpHlp = new MIDP2Helper();
                    midpHlp.gotoWapSupport();
                }
                catch(Exception ex)
                {}
            }
            else
            {
                // Removes the offset added by the support entry. On MIDP 2, list index 2 becomes 1
                // and picks the second title and text; on other versions the index is used
                // unchanged.
                if(IMLoader.getInstance().midpVersion == 2)
                    selected--;

                new HelpMenuForm(this, titles[selected], texts[selected]);
            }
        }
    }

    static class HelpMenuForm extends Form implements CommandListener
    {
        private final HelpMenu helpMenu;

        public HelpMenuForm(HelpMenu helpMenu, String title, String text)
        {
            super(title);

            this.helpMenu = helpMenu;

            append(text);

            addCommand(helpMenu.backCmd);
            setCommandListener(this);

            IMLoader.setSafeCurrent(this);
        }

        public void commandAction(Command cmd, Displayable d)
        {
            // Returns to the same HelpMenu instance, so its current selection is kept.
            if(cmd == helpMenu.backCmd)
                IMLoader.setSafeCurrent(helpMenu);
        }
    }
}
