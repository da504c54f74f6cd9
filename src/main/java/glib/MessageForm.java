/*
 * A text box for writing a reply in a GDialog conversation. Send trims the text, turns tabs into
 * four spaces and, on UIQ, converts the device's Enter byte sequence into newlines. It then adds
 * the text to the dialog, sends it and clears the box. Close returns to the dialog and keeps the
 * draft. The smiley and template commands show a GTable or GList picker, whose listener inserts
 * text at the caret and shows this form again.
 */
package glib;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import util.ImageStore;
import util.ResourceManager;

public class MessageForm extends TextBox implements CommandListener {
    private Command sendCmd;
    private Command closeCmd;
    private Command insertSmileyCmd;
    private Command insertTemplateCmd;
    private Command cancelCmd;
    /**
     * cancelCmd and selectCmd are added only to the pickers, not to this box.
     */
    private Command selectCmd;
    private GDialog gd;
    /**
     * Kept as a field because the template listener's select command forwards a key press to this
     * list.
     */
    private GList tList;
    /**
     * Compared byte by byte, in order, against the message's encoded bytes.
     */
    private static final int UIQ_ENTER_KEY_CODE[] = {226, 128, 169};

    public MessageForm(GDialog gd) {
        // The text box holds at most 300 characters of any text.
        super(ResourceManager.instance.getString(ResourceManager.NEW_MESSAGE), "", 300, TextField.ANY);
        this.gd = gd;
        sendCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_REPLY_CMD), IMLoader.softKey, 10);
        closeCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 20);
        insertSmileyCmd = new Command(ResourceManager.instance.getString(ResourceManager.INSERT_SMILEY), IMLoader.softKey, 30);
        insertTemplateCmd = new Command(ResourceManager.instance.getString(ResourceManager.INSERT_TEMPLATE), IMLoader.softKey, 40);
        cancelCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 10);
        selectCmd = new Command("Select", IMLoader.softKey, 1);

        addCommand(sendCmd);
        addCommand(closeCmd);
        addCommand(insertSmileyCmd);
        addCommand(insertTemplateCmd);

        setCommandListener(this);
    }

    /**
     * cancelCmd and selectCmd are handled by the inner picker listeners, not here.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == sendCmd) {
            sendMessage();
        } else if (c == closeCmd) {
            IMLoader.setSafeCurrent(gd);
        } else if (c == insertSmileyCmd) {
            insertSmile();
        } else if (c == insertTemplateCmd) {
            insertTemplate();
        }
    }

    private void insertTemplate() {
        // The order of the entries must match the case indices in
        // TemplateListener.listElementPressed.
        tList = new GList(ResourceManager.instance.getString(ResourceManager.INSERT_TEMPLATE), GList.CONTACT_LIST | GList.DOUBLE_ELEMENT);
        tList.setVisibleCount(3);
        tList.append("Hello", "Hello! How are you? ", null);
        tList.append("Bye", "Bye! See you later. ", null);
        tList.append("I'm busy", "Excuse me, I'm busy now. Call you later. ", null);
        tList.addCommand(cancelCmd);
        tList.addCommand(selectCmd);
        tList.setCommandListener(new TemplateListener());
        tList.addGListListener(new TemplateListener());
        IMLoader.setSafeCurrent(tList);
    }

    private void insertSmile() {
        // The GTable constructor adds GTable.selectCmd and makes this table the one getInstance
        // returns. SmileListener.commandAction depends on both.
        GTable smileTable = new GTable("", 25);
        smileTable.setNumOfCellsInRow(3);
        smileTable.setVisibleCount(3);
        // The order of appended images must match the case indices 0 to 8 in
        // SmileListener.listElementPressed.
        smileTable.append(ImageStore.getImage("smiley_amused"));
        smileTable.append(ImageStore.getImage("smiley_laughing"));
        smileTable.append(ImageStore.getImage("smiley_sad"));
        smileTable.append(ImageStore.getImage("smiley_wink"));
        smileTable.append(ImageStore.getImage("smiley_tongueout"));
        smileTable.append(ImageStore.getImage("smiley_crying"));
        smileTable.append(ImageStore.getImage("smiley_ablush"));
        smileTable.append(ImageStore.getImage("smiley_wicked"));
        smileTable.append(ImageStore.getImage("smiley_surprised"));
        smileTable.addCommand(cancelCmd);
        smileTable.setCommandListener(new SmileListener());
        smileTable.addGListListener(new SmileListener());
        IMLoader.setSafeCurrent(smileTable);
    }

    private void sendMessage() {
        String res = IMLoader.replace(getString().trim(), String.valueOf('\t'), "    ");
        if (IMLoader.isUIQ) {
            try {
                int len = 0;
                byte[] b = null;
                try {
                    // Falls back to the platform's default encoding if UTF-8 is unavailable.
                    len = res.getBytes("UTF-8").length;
                    b = res.getBytes("UTF-8");
                } catch (Exception e) {
                    len = res.getBytes().length;
                    b = res.getBytes();
                }
                StringBuffer buf = new StringBuffer();
                int counter = 0;
                int ptr = 0;
                // UIQ encodes Enter as a three-byte sequence; turn it into a line break
                for (int i = 0; i < len; i++) {
                    // counter tracks how far the Enter sequence has matched. On a mismatch the
                    // character at ptr is copied once its last byte is reached, that is when the
                    // next byte is not a UTF-8 continuation byte (10xxxxxx).
                    if ((b[i] & 255) != UIQ_ENTER_KEY_CODE[counter++]) {
                        counter = 0;
                        if (i + 1 == len || (b[i + 1] & 192) != 128) {
                            buf = buf.append(res.substring(ptr, ptr + 1));
                            ptr++;
                        }
                    } else if (counter == 3) {
                        buf = buf.append("\n");
                        ptr++;
                        counter = 0;
                    }
                }
                res = buf.toString();
            } catch (Exception e) {
                IMLoader.setSafeAlert("Error", "The message contains invalid symbols", null, AlertType.ERROR, 3000, this);
                return;
            }
        }
        // Text that is empty after trimming is not sent, and the dialog is shown again.
        if (res.equals("")) {
            IMLoader.setSafeCurrent(gd);
            return;
        } else {
            gd.addText(2, res);
            gd.sendMessage(res);
            // The box is cleared only after a send, so closing with closeCmd keeps the draft.
            setString("");
        }
        IMLoader.setSafeCurrent(gd);
    }

    private class TemplateListener implements GListListener, CommandListener {
        public void listElementPressed(int i) {
            TextBox t = MessageForm.this;
            // The caret is read before inserting, so the template goes where the cursor was. An
            // unknown index inserts nothing but still returns to the form.
            int caret = t.getCaretPosition();
            switch (i) {
                case 0: {
                    t.insert("Hello! How are you? ", caret);
                    break;
                }
                case 1: {
                    t.insert("Bye! See you later. ", caret);
                    break;
                }
                case 2: {
                    t.insert("Excuse me, I'm busy now. Call you later. ", caret);
                    break;
                }
            }
            IMLoader.setSafeCurrent(MessageForm.this);
        }

        public void commandAction(Command c, Displayable d) {
            if (c == cancelCmd) {
                IMLoader.setSafeCurrent(MessageForm.this);
            } else if (c == selectCmd) {
                // Forwards the FIRE game action's key code to tList.keyPressed instead of calling
                // listElementPressed directly.
                tList.keyPressed(tList.getKeyCode(Canvas.FIRE));
            }
        }
    }

    private class SmileListener implements GListListener, CommandListener {
        public void listElementPressed(int i) {
            TextBox t = MessageForm.this;
            int caret = t.getCaretPosition();
            // Index i is the image's position in insertSmile. For example, index 3 inserts ";-) ".
            switch (i) {
                case 0: {
                    t.insert(":-) ", caret);
                    break;
                }
                case 1: {
                    t.insert(":-D ", caret);
                    break;
                }
                case 2: {
                    t.insert(":-( ", caret);
                    break;
                }
                case 3: {
                    t.insert(";-) ", caret);
                    break;
                }
                case 4: {
                    t.insert(":-P ", caret);
                    break;
                }
                case 5: {
                    t.insert(":'( ", caret);
                    break;
                }
                case 6: {
                    t.insert(":-$ ", caret);
                    break;
                }
                case 7: {
                    t.insert(":@ ", caret);
                    break;
                }
                case 8: {
                    t.insert(":-O ", caret);
                    break;
                }
            }
            IMLoader.setSafeCurrent(MessageForm.this);
        }

        public void commandAction(Command c, Displayable d) {
            // getInstance returns the most recently built GTable, normally the smiley table just
            // shown. Its select passes the selected cell to listElementPressed above. Every other
            // command returns to the form.
            if (c == GTable.selectCmd) {
                GTable.getInstance().select();
            } else {
                IMLoader.setSafeCurrent(MessageForm.this);
            }
        }
    }
}
