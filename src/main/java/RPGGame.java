/*
 * Runs the game as a MIDlet: it shows GameCanvas, starts the canvas thread, and keeps the canvas's
 * music and vibration switches in record 1 of the record store named setting. The switches are
 * read when the MIDlet is constructed and written back in destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RPGGame extends MIDlet {
    Display display;
    GameCanvas canvas;
    boolean testSwitch;
    RecordStore settingsStore;
    boolean recordMissing = false;

    public RPGGame() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        try {
            settingsStore = RecordStore.openRecordStore("setting", true);
            // An empty store means a first run: both switches default to on, and recordMissing
            // makes destroyApp add the record instead of overwriting record 1.
            if (settingsStore.getNumRecords() == 0) {
                recordMissing = true;
                canvas.musicOn = true;
                canvas.vibrationOn = true;
            } else {
                byte[] recordData = settingsStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordData);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // The read order, music then vibration, must match the write order in destroyApp.
                canvas.musicOn = dataIn.readBoolean();
                canvas.vibrationOn = dataIn.readBoolean();
                byteIn.close();
                dataIn.close();
            }
        } catch (Exception e) {
        }
    }

    public void startApp() {
        display.setCurrent(canvas);
        // startApp runs again when the app resumes from a pause; the thread is started once.
        if (!canvas.gameThread.isAlive()) {
            canvas.gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeBoolean(canvas.musicOn);
                dataOut.writeBoolean(canvas.vibrationOn);
                byte[] data = byteOut.toByteArray();
                // Only the first save adds a record; the flag is then cleared, so a later save in
                // the same run sets record 1.
                if (recordMissing) {
                    settingsStore.addRecord(data, 0, data.length);
                    recordMissing = false;
                } else {
                    settingsStore.setRecord(1, data, 0, data.length);
                }
                byteOut.close();
                dataOut.close();
            } catch (Exception e) {
            }
            // The inner catch takes stream and store errors, so a failed write still reaches the
            // store closing below.
            settingsStore.closeRecordStore();
            // The canvas's own record store is closed here as well.
            canvas.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
