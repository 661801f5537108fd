/*
 * Tests the Inner Pulse Trainer window end to end. Each test opens it through main and wraps its
 * percussion channel in a proxy that records each noteOn key and its time before passing the call
 * on. Tests fill fields and press buttons on the event thread, then compare the running list, the
 * progression, the enabled controls and the recorded notes. A thread named "Inner Pulse Trainer"
 * marks a run in progress. closeWindow clears keepPlaying and waits for that thread to end before
 * it disposes every window.
 */
package brilator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiChannel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Drives the window that main builds, on the real synthesizer (pom.xml points ALSA at stubs/asound.conf).
// An unexpected error dialog would block the test thread: the timeout ends such a test.
@Timeout(30)
class BrilaTorTest {
    /**
     * Keys expected on the first beat of each bar (HIGH) and on every other beat (LOW), as the
     * tests below compare them.
     */
    private static final int HIGH = 76, LOW = 77;

    private BrilaTor window;
    /**
     * Synchronized because the playing thread appends while the test thread reads; index i of
     * notes and of noteTimes come from the same noteOn call.
     */
    private final List<Integer> notes = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> noteTimes = Collections.synchronizedList(new ArrayList<>());

    @TempDir
    Path folder;

    @BeforeEach
    void openWindow() throws Exception {
        BrilaTor.main(new String[0]);
        // getFrames can still list frames that earlier tests disposed, so only a displayable
        // BrilaTor is taken.
        window = (BrilaTor) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof BrilaTor && frame.isDisplayable()).findFirst().get();
        // Notes each click on its way to the synthesizer's percussion channel.
        Field field = BrilaTor.class.getDeclaredField("channel");
        // Lets the test read and replace the field whatever its declared access.
        field.setAccessible(true);
        MidiChannel channel = (MidiChannel) field.get(window);
        assertNotNull(channel, "the synthesizer did not open");
        // Replacing the field routes every later call the window makes to its channel through this
        // handler.
        field.set(window, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MidiChannel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("noteOn")) {
                        // The time is taken before forwarding, so it marks when the window asked
                        // for the click.
                        noteTimes.add(System.nanoTime());
                        notes.add((Integer) args[0]);
                    }
                    // Every call, noteOn included, still reaches the real channel with the same
                    // arguments, so playback sounds as usual.
                    return method.invoke(channel, args);
                }));
    }

    @AfterEach
    void closeWindow() throws Exception {
        window.keepPlaying = false;
        // Waiting for the thread to end keeps a leftover run from making playing() true in the
        // next test.
        waitUntil(() -> !playing());
        // Also closes a dialog that a failed test left open.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void opensTheWindow() {
        assertTrue(window.isShowing());
        assertEquals("Inner Pulse Trainer", window.getTitle());
        assertEquals("Open", window.fileMenu.getItem(0).getText());
        assertEquals("Save", window.fileMenu.getItem(1).getText());
        // Before any setting exists, only adding a setting or an accelerando is enabled.
        assertEquals("add linear", enabled());
    }

    @Test
    void addsASetting() throws Exception {
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        assertEquals("2 bars of 3 beats per bar at 240BPM.\n", window.runningList.getText());
        // Empty only if all three fields were cleared after the add.
        assertEquals("", window.numBarsField.getText() + window.timeSigField.getText() + window.tempoField.getText());
        assertEquals("add clear start tab linear", enabled());
    }

    @Test
    void refusesASettingWithAnEmptyOrNonIntegerField() throws Exception {
        assertEquals("Error. One or more options left empty.", errorOf(setting("2", "", "240")));
        assertEquals("Please enter only integers into option fields", errorOf(setting("2", "3", "fast")));
        // The refused entries leave both the list and the progression empty.
        assertEquals("", window.runningList.getText());
        assertTrue(window.progression.isEmpty());
        assertEquals("add linear", enabled());
    }

    @Test
    void addsALinearAccelerandoUntilTheNextSetting() throws Exception {
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        SwingUtilities.invokeAndWait(accelerando("1"));
        assertEquals("2 bars of 3 beats per bar at 240BPM.\nLinear accelerando over 1 bars.\n",
                window.runningList.getText());
        // Right after an accelerando, linear is disabled until a setting follows it.
        assertEquals("add clear start tab", enabled());
        SwingUtilities.invokeAndWait(setting("1", "4", "480"));
        assertEquals("add clear start tab linear", enabled());
    }

    @Test
    void refusesAnAccelerandoWithAnEmptyOrNonIntegerField() throws Exception {
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        assertEquals("Error.  Number of bars for accelerando not indicated.", errorOf(accelerando("")));
        assertEquals("Please enter only integers into option fields", errorOf(accelerando("one")));
        // Size 1 shows that neither refused accelerando was added.
        assertEquals(1, window.progression.size());
        assertEquals("add clear start tab linear", enabled());
    }

    @Test
    void clearsAllSettings() throws Exception {
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        SwingUtilities.invokeAndWait(accelerando("1"));
        click(window.clearAllSettingsButton);
        assertEquals("", window.runningList.getText());
        assertTrue(window.progression.isEmpty());
        assertEquals("add linear", enabled());
    }

    @Test
    void startClicksTheProgressionAccentingEachBarAndSpeedingUpEachBeatOfTheAccelerando() throws Exception {
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        SwingUtilities.invokeAndWait(accelerando("1"));
        SwingUtilities.invokeAndWait(setting("1", "4", "480"));
        click(window.startButton);
        // While running, add, clear and start are disabled.
        assertEquals("stop tab linear", enabled());
        waitUntil(() -> !playing());

        // Flushes work that the run's end queued on the event thread, so the checks below see its
        // final state.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(HIGH, LOW, LOW, HIGH, LOW, LOW, HIGH, LOW, LOW, HIGH, LOW, LOW, LOW), notes);
        // 240 to 480 BPM over 3 beats: beats of 250, 187.5 and 150 ms, where a steady 240 takes 750.
        long accelerandoMillis = (noteTimes.get(9) - noteTimes.get(6)) / 1_000_000;
        // 587.5 ms truncates to 587; the upper bound stays well below the 750 ms a steady 240
        // would take.
        assertTrue(accelerandoMillis >= 587 && accelerandoMillis < 700, accelerandoMillis + " ms");
        assertEquals("add clear start tab linear", enabled());
    }

    @Test
    void startRefusesAnAccelerandoLast() throws Exception {
        SwingUtilities.invokeAndWait(setting("1", "3", "240"));
        SwingUtilities.invokeAndWait(accelerando("1"));
        assertEquals("Cannot begin without specifying tempo to end accel.", errorOf(window.startButton::doClick));
        // A refused start leaves no playing thread and sends no click.
        assertTrue(!playing() && notes.isEmpty());
        assertEquals("add clear start tab", enabled());
    }

    @Test
    void stopEndsTheRunEarly() throws Exception {
        // 400 beats of 250 ms last 100 s, so only Stop can end this run in time.
        SwingUtilities.invokeAndWait(setting("100", "4", "240"));
        click(window.startButton);
        waitUntil(() -> notes.size() >= 2);
        click(window.stopButton);
        assertEquals("add clear start tab linear", enabled());
        waitUntil(() -> !playing());
        // Fewer than 10 of the 400 clicks shows the run stopped early.
        assertTrue(notes.size() < 10, notes.size() + " clicks");

        // Stop and Start at once: the stopped run ends before the new one begins.
        click(window.startButton);
        // The first run gave fewer than 10 clicks, so 12 means the second run has clicked at least
        // three times.
        waitUntil(() -> notes.size() >= 12);
        SwingUtilities.invokeAndWait(() -> {
            window.stopButton.doClick();
            window.startButton.doClick();
        });
        // Exactly one playing thread means the stopped run's thread was gone before the new run
        // had started its own.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Inner Pulse Trainer")).count());
    }

    @Test
    void savesAndOpensProgressions() throws Exception {
        File endsInAccelerando = folder.resolve("accelerando").toFile();
        File whole = folder.resolve("whole").toFile();
        SwingUtilities.invokeAndWait(setting("1", "2", "600"));
        SwingUtilities.invokeAndWait(accelerando("1"));
        // Saved while the progression ends in an accelerando, so opening it must restore the
        // no-linear state.
        SwingUtilities.invokeAndWait(() -> window.saveProgression(endsInAccelerando));
        SwingUtilities.invokeAndWait(setting("1", "2", "1200"));
        SwingUtilities.invokeAndWait(() -> window.saveProgression(whole));
        String lines = window.runningList.getText();
        click(window.clearAllSettingsButton);

        SwingUtilities.invokeAndWait(() -> window.openProgression(endsInAccelerando));
        assertEquals("1 bars of 2 beats per bar at 600BPM.\nLinear accelerando over 1 bars.\n", window.runningList.getText());
        assertEquals("add clear start tab", enabled());
        SwingUtilities.invokeAndWait(() -> window.openProgression(whole));
        assertEquals(lines, window.runningList.getText());
        assertEquals("add clear start tab linear", enabled());

        click(window.startButton);
        waitUntil(() -> !playing());
        // Three one-bar sections of 2 beats give HIGH LOW three times; 600 and 1200 BPM keep the
        // run short.
        assertEquals(List.of(HIGH, LOW, HIGH, LOW, HIGH, LOW), notes);
    }

    @Test
    void openRefusesAFileThatIsNotASavedProgression() throws Exception {
        File text = folder.resolve("notes.txt").toFile();
        // Plain text rather than a serialized object.
        Files.writeString(text.toPath(), "2 bars of 3 beats per bar at 240BPM.\n");
        File otherObject = folder.resolve("other").toFile();
        // A valid object stream whose object is a String rather than a progression.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(otherObject))) {
            out.writeObject("a string");
        }
        SwingUtilities.invokeAndWait(setting("2", "3", "240"));
        for (File file : List.of(text, otherObject)) {
            assertEquals(file.getName() + " is not a saved progression.", errorOf(() -> window.openProgression(file)));
        }
        assertEquals("2 bars of 3 beats per bar at 240BPM.\n", window.runningList.getText());
        // A refused open leaves the existing progression as it was.
        assertEquals(1, window.progression.size());
    }

    /**
     * Returned as a Runnable so the caller can run it with invokeAndWait, or through errorOf when
     * a dialog is expected.
     */
    private Runnable setting(String bars, String beatsPerBar, String tempo) {
        return () -> {
            window.numBarsField.setText(bars);
            window.timeSigField.setText(beatsPerBar);
            window.tempoField.setText(tempo);
            window.addSettingButton.doClick();
        };
    }

    private Runnable accelerando(String bars) {
        return () -> {
            window.accelField.setText(bars);
            window.addLinearAccelButton.doClick();
        };
    }

    private void click(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    // Runs the action on the event thread, then reads and closes the modal "Failure" dialog it opens.
    private String errorOf(Runnable action) throws Exception {
        // invokeLater, because the modal dialog holds the event thread inside the click until it
        // closes, and invokeAndWait would wait for it.
        SwingUtilities.invokeLater(action);
        // A one-element array lets the lambda hand the found dialog back out.
        Dialog[] failure = new Dialog[1];
        waitUntil(() -> (failure[0] = (Dialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals("Failure"))
                .findFirst().orElse(null)) != null);
        // The dialog's first content component holds the option pane whose message is returned.
        Object message = ((JOptionPane) ((JDialog) failure[0]).getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(failure[0]::dispose);
        // Flushes what the action does after its dialog closes, so callers see the final state.
        SwingUtilities.invokeAndWait(() -> { });
        return (String) message;
    }

    // The controls that are enabled, by short names, in a fixed order.
    private String enabled() {
        String names = "";
        names += window.addSettingButton.isEnabled() ? " add" : "";
        names += window.clearAllSettingsButton.isEnabled() ? " clear" : "";
        names += window.startButton.isEnabled() ? " start" : "";
        names += window.stopButton.isEnabled() ? " stop" : "";
        // Tab index 1 of leftPanel counts as enabled when reported as tab.
        names += window.leftPanel.isEnabledAt(1) ? " tab" : "";
        names += window.addLinearAccelButton.isEnabled() ? " linear" : "";
        // trim drops the leading space; no enabled control gives an empty string.
        return names.trim();
    }

    private static boolean playing() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Inner Pulse Trainer"));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit stays inside the 30 s test timeout, so a stalled wait fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // Polls every 10 ms until the condition holds.
            Thread.sleep(10);
        }
    }
}
