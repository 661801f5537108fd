/*
 * A Swing metronome builds a list of practice segments, plays them as MIDI percussion clicks on a
 * worker thread, and saves or loads that list as a serialized file. Button handlers in
 * actionPerformed append segments to the progression list and echo each one's describe() line into
 * the text area, enabling controls as the list grows. Start hands the shared list to a single
 * reusable Runnable, which walks it segment by segment, bar by bar and beat by beat. The volatile
 * keepPlaying flag is the only signal from the event thread to the worker, and Stop joins the
 * worker before controls come back.
 */
package brilator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BrilaTor extends JFrame implements ActionListener {
    /**
     * Stays null when no synthesizer opened; Start checks this before any click is played.
     */
    private MidiChannel channel = null;
    private Synthesizer synth = null;
    private Thread thread;
    /**
     * One Runnable instance, built during field initialization, is reused by every Thread that
     * startExercise creates.
     */
    private Runnable runnable = createRunnable();

    // Possible transitions; currently only linear is supported.
    private enum AccelType {
        /**
         * Both constants serialize by name, so saved files keep which kind of transition each
         * entry had.
         */
        LINEAR("Linear"), EXP("Exponential");

        private String name;
        AccelType(String name) {
            this.name = name;
        }

        private String getName() {
            return this.name;
        }
    }

    /**
     * Written on the event thread by Start and Stop and read in the worker's loops; volatile makes
     * the worker see Stop without other synchronization.
     */
    volatile boolean keepPlaying = true;

    // Swing Components
    JTabbedPane leftPanel = null;
    JButton addSettingButton = null;
    JButton clearAllSettingsButton = null;
    JButton startButton = null;
    JButton stopButton = null;
    JButton addLinearAccelButton = null;
    JButton addExponentialAccelButton = null;
    JLabel numBarsLabel = null;
    JTextField numBarsField = null;
    JLabel timeSigLabel = null;
    JTextField timeSigField = null;
    JLabel tempoLabel = null;
    JTextField tempoField = null;
    JTextField accelField = null;
    JTextArea runningList = null;
    /**
     * Segments in play order; an accelerando entry takes its beats and tempos from its neighbours
     * at play time, so it must sit between two plain settings.
     */
    ArrayList<BarUnit> progression = null;

    // Menu
    JMenuBar menuBar = null;
    JMenu fileMenu = null;
    JMenuItem openMenuItem, saveMenuItem = null;

    public static void main(String[] args) {
        JFrame trainerFrame = new BrilaTor();
        trainerFrame.setTitle("Inner Pulse Trainer");
        trainerFrame.setSize(new Dimension(700, 500));
        trainerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        trainerFrame.setVisible(true);
    }

    public BrilaTor() {
        try {
            this.synth = MidiSystem.getSynthesizer();
            this.synth.open();
            // Index 9 is the General MIDI percussion channel. If no synthesizer can be opened,
            // channel stays null, the window still opens and Start shows an error.
            this.channel = synth.getChannels()[9]; // Percussion
        } catch (MidiUnavailableException ex) {
            ex.printStackTrace();
        }
        progression = new ArrayList<BarUnit>();
        initGUI();
    }

    public void initGUI() {
        // Left cell holds the tabbed option panels, right cell the text area listing the
        // progression.
        setLayout(new GridLayout(1, 2, 5, 0)); // Two columns

        // Initialize the options menu
        menuBar = new JMenuBar();
        fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(fileMenu);
        openMenuItem = new JMenuItem("Open", KeyEvent.VK_O);
        openMenuItem.addActionListener(this);
        fileMenu.add(openMenuItem);
        saveMenuItem = new JMenuItem("Save", KeyEvent.VK_S);
        saveMenuItem.addActionListener(this);
        fileMenu.add(saveMenuItem);
        setJMenuBar(menuBar);

        leftPanel = new JTabbedPane();
        JPanel settingsPanel = new JPanel();
        initSettingsPanel(settingsPanel);
        JPanel transitionsPanel = new JPanel();
        initTransitionsPanel(transitionsPanel);
        leftPanel.add("Settings", settingsPanel);
        leftPanel.add("Accelerando", transitionsPanel);
        // The Accelerando tab stays disabled until at least one plain setting exists, so an
        // accelerando always has a preceding setting.
        leftPanel.setEnabledAt(1, false);
        add(leftPanel);

        runningList = new JTextArea();
        add(runningList);
    }

    public void initSettingsPanel(JPanel settingsPanel) {
        GridBagLayout gridbag = new GridBagLayout();
        // One constraints object is reused for every component; GridBagLayout keeps its own copy
        // on each setConstraints call, so changing gridwidth afterwards only affects later
        // components.
        GridBagConstraints c = new GridBagConstraints();
        settingsPanel.setLayout(gridbag);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;

        numBarsLabel = new JLabel("Number of Bars:");
        numBarsField = new JTextField(10);
        // Default gridwidth of 1 puts the label first and the REMAINDER field after it on the same
        // row.
        gridbag.setConstraints(numBarsLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER; // End Row
        gridbag.setConstraints(numBarsField, c);
        settingsPanel.add(numBarsLabel);
        settingsPanel.add(numBarsField);

        timeSigLabel = new JLabel("Beats per bar:");
        timeSigField = new JTextField(10);
        c.gridwidth = GridBagConstraints.RELATIVE; // Label
        gridbag.setConstraints(timeSigLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER; // Text Field
        gridbag.setConstraints(timeSigField, c);
        settingsPanel.add(timeSigLabel);
        settingsPanel.add(timeSigField);


        tempoLabel = new JLabel("Tempo:");
        tempoField = new JTextField(10);
        c.gridwidth = GridBagConstraints.RELATIVE; // Label
        gridbag.setConstraints(tempoLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER; // Text Field
        gridbag.setConstraints(tempoField, c);
        settingsPanel.add(tempoLabel);
        settingsPanel.add(tempoField);


        addSettingButton = new JButton("Add Setting");
        c.gridwidth = GridBagConstraints.REMAINDER; // Button
        gridbag.setConstraints(addSettingButton, c);
        addSettingButton.addActionListener(this);
        settingsPanel.add(addSettingButton);

        clearAllSettingsButton = new JButton("Clear All Settings");
        c.gridwidth = GridBagConstraints.REMAINDER; // Button
        gridbag.setConstraints(clearAllSettingsButton, c);
        clearAllSettingsButton.addActionListener(this);
        // Clear, Start and Stop begin disabled because the progression is empty and nothing is
        // playing.
        clearAllSettingsButton.setEnabled(false);
        settingsPanel.add(clearAllSettingsButton);

        startButton = new JButton("Start");
        c.gridwidth = GridBagConstraints.REMAINDER; // Button
        gridbag.setConstraints(startButton, c);
        startButton.addActionListener(this);
        startButton.setEnabled(false);
        settingsPanel.add(startButton);

        stopButton = new JButton("Stop");
        c.gridwidth = GridBagConstraints.REMAINDER; // Button
        gridbag.setConstraints(stopButton, c);
        stopButton.addActionListener(this);
        stopButton.setEnabled(false);
        settingsPanel.add(stopButton);
    }

    public void initTransitionsPanel(JPanel transitionsPanel) {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        transitionsPanel.setLayout(gridbag);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;

        JLabel accelLabel = new JLabel("Add Accelerando Over How Many Bars:");
        accelField = new JTextField(5);
        addLinearAccelButton = new JButton("Linear Accelerando");
        addLinearAccelButton.addActionListener(this);
        addExponentialAccelButton = new JButton("Exponential Accelerando Coming Soon.");
        addExponentialAccelButton.setEnabled(false);
        addExponentialAccelButton.addActionListener(this);

        // Every component gets REMAINDER, so each one sits on its own row.
        c.gridwidth = GridBagConstraints.REMAINDER; // Button
        gridbag.setConstraints(accelLabel, c);
        gridbag.setConstraints(accelField, c);
        gridbag.setConstraints(addLinearAccelButton, c);
        gridbag.setConstraints(addExponentialAccelButton, c);


        transitionsPanel.add(accelLabel, c);
        transitionsPanel.add(accelField, c);
        transitionsPanel.add(addLinearAccelButton, c);
        transitionsPanel.add(addExponentialAccelButton, c);
    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == addSettingButton) {
            if (numBarsField.getText().equals("") || timeSigField.getText().equals("") || tempoField.getText().equals("")) {
                showErrorMessage("Error. One or more options left empty.");
            } else {
                try {
                    // Any non-integer text throws NumberFormatException before the list changes,
                    // so a bad entry adds nothing and keeps the typed values.
                    int numBars = Integer.parseInt(numBarsField.getText());
                    int beatsPerBar = Integer.parseInt(timeSigField.getText());
                    int tempo = Integer.parseInt(tempoField.getText());
                    progression.add(new BarUnit(numBars, beatsPerBar, tempo, false));
                    runningList.append(progression.get(progression.size() - 1).describe());

                    numBarsField.setText("");
                    timeSigField.setText("");
                    tempoField.setText("");
                    clearAllSettingsButton.setEnabled(true);
                    startButton.setEnabled(true);
                    leftPanel.setEnabledAt(1, true);
                    // Re-enabled here because adding an accelerando disables it; this alternation
                    // keeps two accelerandos from being adjacent.
                    addLinearAccelButton.setEnabled(true);

                } catch (NumberFormatException nfe) {
                    showErrorMessage("Please enter only integers into option fields");
                }
            }
        } else if (e.getSource() == clearAllSettingsButton) {
            progression.clear();
            runningList.setText("");
            clearAllSettingsButton.setEnabled(false);
            startButton.setEnabled(false);
            leftPanel.setEnabledAt(1, false);
            addLinearAccelButton.setEnabled(true);
        } else if (e.getSource() == startButton) {
            // The last bar should not be an accel.
            if (progression.get(progression.size() - 1).isAccel()) {
                showErrorMessage("Cannot begin without specifying tempo to end accel.");
            } else if (channel == null) {
                showErrorMessage("Cannot begin without a MIDI synthesizer.");
            } else {
                // Reset before a new thread starts, since an earlier Stop left the flag false.
                keepPlaying = true;
                addSettingButton.setEnabled(false);
                clearAllSettingsButton.setEnabled(false);
                startButton.setEnabled(false);
                stopButton.setEnabled(true);

                startExercise();
            }

        } else if (e.getSource() == stopButton) {
            keepPlaying = false;
            // Wait for the worker to end, so that a following Start never plays beside it.
            try {
                // Stop is only enabled after Start, so thread has been assigned; with keepPlaying
                // false the worker skips clicks and waits, so its loops run out quickly.
                thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            addSettingButton.setEnabled(true);
            clearAllSettingsButton.setEnabled(true);
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        } else if (e.getSource() == addLinearAccelButton || e.getSource() == addExponentialAccelButton) {
            if (accelField.getText().equals("")) {
                showErrorMessage("Error.  Number of bars for accelerando not indicated.");
            } else {
                try {
                    int numBars = Integer.parseInt(accelField.getText());
                    // Add on our newly designed transition to the progression list.
                    BarUnit newAccel = new BarUnit(numBars, 0, 0, true);
                    if (e.getSource() == addLinearAccelButton) {
                        newAccel.setAccelType(AccelType.LINEAR);
                    } else {
                        newAccel.setAccelType(AccelType.EXP);
                    }
                    progression.add(newAccel);
                    runningList.append(newAccel.describe());

                    accelField.setText("");
                    // Disabled until another plain setting is added, so the next entry must supply
                    // the accelerando's ending tempo.
                    addLinearAccelButton.setEnabled(false);
                    addExponentialAccelButton.setEnabled(false);

                } catch (NumberFormatException nfe) {
                    showErrorMessage("Please enter only integers into option fields");
                }
            }
        } else if (e.getSource() == openMenuItem || e.getSource() == saveMenuItem) {
            JFileChooser chooser = new JFileChooser();
            // Cancelling either dialog falls through both branches and does nothing.
            if (e.getSource() == openMenuItem && chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                openProgression(chooser.getSelectedFile());
            } else if (e.getSource() == saveMenuItem && chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                saveProgression(chooser.getSelectedFile());
            }
        }
    }

    public void saveProgression(File file) {
        // Writes the whole list, including any tempo an accelerando entry last reached during
        // playback; the worker overwrites that tempo on the next run.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(progression);
        } catch (IOException ex) {
            showErrorMessage("Could not save the progression to " + file.getName());
        }
    }

    // Replaces the progression and leaves the window as if its entries had just been added by hand.
    @SuppressWarnings("unchecked")
    public void openProgression(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            ArrayList<BarUnit> opened = (ArrayList<BarUnit>) in.readObject();
            StringBuilder lines = new StringBuilder();
            // Calling describe() on every element before touching any state means a file whose
            // list holds some other type throws ClassCastException here and leaves the current
            // progression and text untouched.
            for (BarUnit unit : opened) {
                lines.append(unit.describe());
            }
            progression = opened;
            runningList.setText(lines.toString());
            boolean filled = !opened.isEmpty();
            clearAllSettingsButton.setEnabled(filled);
            startButton.setEnabled(filled);
            leftPanel.setEnabledAt(1, filled);
            // Enabled for an empty list or one ending in a plain setting; a list ending in an
            // accelerando keeps it disabled, just as after adding one by hand.
            addLinearAccelButton.setEnabled(!filled || !opened.get(opened.size() - 1).isAccel());
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            showErrorMessage(file.getName() + " is not a saved progression.");
        }
    }

    public void startExercise() {
        thread = new Thread(runnable, "Inner Pulse Trainer");
        // Highest priority is requested to reduce jitter in the busy-wait timing; the platform may
        // ignore it.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void showErrorMessage(String message) {
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
        JDialog dialog = optionPane.createDialog("Failure");
        // Always-on-top keeps the error above the main frame; setVisible blocks the calling thread
        // until the modal dialog is closed.
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    // Plays the metronome clicks on a new thread
    private Runnable createRunnable() {
        return new Runnable() {
            public void run() {
                // The worker reads the same list the event thread edits; only Clear, Add Setting
                // and Open change it, and Start disables the first two.
                for (int i = 0; i < progression.size(); i++) {
                    float linearTempoDiffPerTick = 0.0f;

                    if (progression.get(i).isAccel()) {
                        // The beatsPerBar and startingTempo associated with the accel will be determined by the PREVIOUS set
                        progression.get(i).setNumBeatsPerBar(progression.get(i - 1).getNumBeatsPerBar());
                        progression.get(i).setTempo(progression.get(i - 1).getTempo());
                        progression.get(i).setNextTempo(progression.get(i + 1).getTempo());

                        // For linear, difference in tempo from momentary tempo for each beat
                        float numBeats = progression.get(i).getNumBars() * progression.get(i).getNumBeatsPerBar();
                        System.out.println(numBeats + " beats for accel.");
                        // Tempo step added after each beat. Example: previous setting 4 beats at
                        // 100 BPM, accelerando over 2 bars, next setting 120 BPM gives 8 beats and
                        // 20 / 8 = 2.5 BPM per beat, so beats play at 100, 102.5, ... 117.5 before
                        // the next setting begins at 120.
                        linearTempoDiffPerTick = (progression.get(i).getNextTempo() - progression.get(i).getTempo()) / numBeats;
                        System.out.println(linearTempoDiffPerTick + " difference.");
                    }

                    // Number of bars
                    for (int j = 0; j < progression.get(i).getNumBars(); j++) {
                        // Number of beats per bar
                        for (int k = 0; k < progression.get(i).getNumBeatsPerBar(); k++) {

                            // Taken before the click is sent, so the time spent playing the note
                            // counts toward the beat length.
                            long startTime = System.currentTimeMillis();

                            // Accent the first beat of each bar
                            if (k == 0 && keepPlaying) {
                                playSound("high", 100);
                            }
                            // Remaining beats get the low click
                            else if (k > 0 && keepPlaying) {
                                playSound("low", 100);
                            }

                            // Linear transition is carried out between beats
                            if (progression.get(i).isAccel() && progression.get(i).getAccelType() == AccelType.LINEAR) {

                            }

                            // Busy-wait until one beat has elapsed since startTime
                            while (keepPlaying) {
                                long currentTime = System.currentTimeMillis();
                                double timeDifference = (currentTime - startTime);
                                // Time for one beat if tempo in bpm
                                float msPerBeat = 1000 * (60 / progression.get(i).getTempo());
                                // Leaving the loop with keepPlaying false ends the wait at once,
                                // which is how Stop cuts short the remaining beats.
                                if (timeDifference >= msPerBeat) {
                                    break;
                                }
                            }

                            if (progression.get(i).isAccel() && progression.get(i).getAccelType() == AccelType.LINEAR) {
                                progression.get(i).setTempo(progression.get(i).getTempo() + linearTempoDiffPerTick);
                            }

                        }
                    }

                }

                // Both after a full run and after Stop, the event thread restores the idle button
                // state.
                SwingUtilities.invokeLater(() -> {
                    // Runs on the event thread because Swing components must not be changed from
                    // the worker; after Stop these calls repeat what the Stop handler already did.
                    addSettingButton.setEnabled(true);
                    clearAllSettingsButton.setEnabled(true);
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });
            }
        };
    }

    public void playSound(String type, int velocity) {
        // Compares string identity; the worker passes literals, which are the same interned
        // instances, so the two calls match their branches.
        if (type == "high") {
            // Key 76 gives the accented first-beat click and key 77 below gives the other beats;
            // noteOff follows at once with no wait.
            channel.noteOn(76, velocity);
            channel.noteOff(76);
        } else if (type == "low") {
            channel.noteOn(77, velocity);
            channel.noteOff(77);
        }
    }

    /**
     * Serializable so that saveProgression and openProgression can write and read the whole list,
     * with the enum field stored by name.
     */
    private static class BarUnit implements Serializable {
        private int numBars = 0;
        private int numBeatsPerBar = 0;
        /**
         * Float so an accelerando can hold fractional tempos between steps; plain settings only
         * ever hold whole numbers from the text fields.
         */
        private float tempo = 0.0f;
        /**
         * Only meaningful for accelerando entries, where the worker sets it from the following
         * setting before computing the per-beat step.
         */
        private float nextTempo = 0.0f;
        private boolean isAccel = false;
        /**
         * Null for plain settings; describe() reads it only when isAccel is true.
         */
        private AccelType accelType;

        private BarUnit(int numBars, int numBeatsPerBar, float tempo, boolean isAccel) {
            this.numBars = numBars;
            this.numBeatsPerBar = numBeatsPerBar;
            this.tempo = tempo;
            this.isAccel = isAccel;
            System.out.println("New Bar Unit made: " + numBars + " bars, " + numBeatsPerBar + " beats per bar, " + tempo + " tempo, " + (isAccel ? "is accel." : "not accel."));
        }

        private int getNumBars() {
            return this.numBars;
        }

        private int getNumBeatsPerBar() {
            return this.numBeatsPerBar;
        }

        private void setNumBeatsPerBar(int numBeatsPerBar) {
            this.numBeatsPerBar = numBeatsPerBar;
        }

        private float getTempo() {
            return this.tempo;
        }

        private void setTempo(float tempo) {
            this.tempo = tempo;
        }

        private void setNextTempo(float tempo){
            this.nextTempo = tempo;
        }

        private float getNextTempo(){
            return this.nextTempo;
        }

        private boolean isAccel() {
            return this.isAccel;
        }

        private void setAccelType(AccelType accelType) {
            this.accelType = accelType;
        }

        private AccelType getAccelType() {
            return this.accelType;
        }

        // The entry's line in the running list.
        private String describe() {
            if (isAccel) {
                // Accelerando lines show only the type and length, since their tempos are unknown
                // until playback.
                return accelType.getName() + " accelerando over " + numBars + " bars.\n";
            }
            // The cast truncates the tempo, e.g. 117.5 is shown as 117.
            return numBars + " bars of " + numBeatsPerBar + " beats per bar at " + (int) tempo + "BPM.\n";
        }
    }

}
