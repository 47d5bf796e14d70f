/*
 * Builds a Swing panel that lets a user check the settings loaded from linkit-config.xml and then
 * close the program. The constructor makes the components in initComponents, lays them out in
 * init, and then calls setLocale, which fills in the localized texts. All four buttons share one
 * InternalActionListener, which dispatches on the action command string to testDir, testConn,
 * testGet or close. Each test reports through success, a plain message box, or through alert,
 * which opens a modal ErrorDialog owned by the panel's top-level window. The locale and text
 * bundle are static, so every panel instance reads and replaces the same pair.
 */
package com.brivirex.linkit.gui;

import com.brivirex.linkit.service.Config;
import com.brivirex.linkit.service.FileService;
import com.brivirex.linkit.service.MailService;
import com.brivirex.linkit.util.PingPort;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Panneau de test des configurations.
 */
public class ConfigurationTestPanel extends JPanel {
    public static final long serialVersionUID = 1L;

    /** Locale. */
    private static Locale locale = Locale.FRENCH;

    /** Ressources. */
    private static ResourceBundle langBundle = ResourceBundle.getBundle("com.brivirex.linkit.gui.lang");

    /** Ressources. */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.brivirex.linkit.gui.text", locale);

    // COMPOSANTS

    private JComboBox langCB = null;

    private JLabel langLBL = null;

    private JLabel directoriesTestLBL = null;

    private JButton directoriesTestBTN = null;

    private JLabel getConnectionTestLBL = null;

    private JButton getConnectionTestBTN = null;

    private JLabel getEmailTestLBL = null;

    private JButton getEmailTestBTN = null;

    /**
     * Installed on the test grid by getTestPanel and retitled by updateLabels, so it must be
     * created in initComponents before init lays out the panel.
     */
    private TitledBorder titleUsageBorder = null;

    /**
     * Panneau texte d'aide.
     */
    private JLabel usageLBL;

    /**
     * Keeps the action command "close" after updateLabels swaps its visible text, so the listener
     * still recognises it.
     */
    private JButton closeBTN;

    /**
     * Created by the first createButton call and then reused, so all four buttons share a single
     * listener instance.
     */
    private ActionListener actionListener;

    private boolean configFileFound;

    /**
     * Constructeur
     */
    public ConfigurationTestPanel() {
        super();
        try {
            // Runs before any component is created so that the new components pick up the system
            // look and feel; if it fails, the default look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        } catch (Exception ignore) {
            // ignore
        }

        init();
        // Must run after init(), because updateLabels() writes into the components it creates. The
        // static locale starts as Locale.FRENCH ("fr"), which does not equal Locale.FRANCE
        // ("fr_FR"). So the first panel's call reloads the bundle; every panel's call replaces the
        // placeholder texts such as "dir" and "getCon".
        this.setLocale(Locale.FRANCE);
    }

    /**
     * Construction graphique
     */
    public void init() {
        // init composants
        initComponents();

        // Three regions: the HTML usage text at the top, the test grid in the centre and the close
        // button at the bottom.
        BorderLayout bl = new BorderLayout();
        this.setLayout(bl);

        JPanel pn2 = new JPanel(new FlowLayout());
        pn2.add(this.usageLBL);
        this.add(pn2, BorderLayout.NORTH);

        // Wrapping the grid in a FlowLayout panel keeps it at its preferred size instead of
        // letting BorderLayout stretch it across the centre.
        final JPanel pn = new JPanel(new FlowLayout());
        pn.add(getTestPanel());
        this.add(pn, BorderLayout.CENTER);

        this.add(getCloseBTNPanel(), BorderLayout.SOUTH);
    }

    /**
     * Panneau du bouton close.
     * 
     * @return composant.
     */
    private JPanel getCloseBTNPanel() {
        JPanel p = new JPanel();

        GridBagLayout gbl = new GridBagLayout();
        p.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(2, 5, 2, 5);

        // With weightx 1.0 and anchor EAST, the single cell takes all spare width and the button
        // sits against the right edge.
        gbc.weightx = 1.0;
        p.add(closeBTN, gbc);

        return p;
    }

    /**
     * Panneau des tests.
     * 
     * @return composant.
     */
    private JPanel getTestPanel() {
        JPanel p = new JPanel();
        // The border shows "usage" until updateLabels sets its title from the bundle.
        p.setBorder(this.titleUsageBorder);

        GridBagLayout gbl = new GridBagLayout();
        p.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 5, 2, 5);

        // Two columns, with the label at gridx 0 and its button at gridx 1, and one row per test;
        // fill BOTH gives the label and the button the same height within a row.
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        p.add(this.directoriesTestLBL, gbc);
        gbc.gridx++;
        p.add(this.directoriesTestBTN, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        p.add(this.getConnectionTestLBL, gbc);
        gbc.gridx++;
        p.add(this.getConnectionTestBTN, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        p.add(this.getEmailTestLBL, gbc);
        gbc.gridx++;
        p.add(this.getEmailTestBTN, gbc);

        gbc.gridy++;

        return p;
    }

    /**
     * Initialisation des composants.
     */
    public void initComponents() {
        // Built once from fixed English HTML; updateLabels never touches it, so it does not change
        // with the locale.
        usageLBL = new JLabel(getHtmlUsage());
        usageLBL.setOpaque(false);
        usageLBL.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // These placeholder texts are only visible until the constructor's setLocale call replaces
        // them.
        langLBL = new JLabel("lang", SwingConstants.RIGHT);

        directoriesTestLBL = new JLabel("dir", SwingConstants.RIGHT);
        getConnectionTestLBL = new JLabel("getCon", SwingConstants.RIGHT);
        getEmailTestLBL = new JLabel("getEmail", SwingConstants.RIGHT);

        // Each string becomes both the first button text and the action command, and it must match
        // a branch in InternalActionListener ("dir", "conn", "get", "close"); updateLabels later
        // changes only the text.
        directoriesTestBTN = createButton("dir");
        getConnectionTestBTN = createButton("conn");
        getEmailTestBTN = createButton("get");
        closeBTN = createButton("close");

        // combo boxes.

        // language combo box.
        DefaultComboBoxModel langModel = new DefaultComboBoxModel();
        // The model holds a single entry, so the combo box offers only Locale.FRANCE.
        langModel.addElement(Locale.FRANCE);
        langCB = new JComboBox(langModel);
        ListCellRenderer langRD = new DefaultListCellRenderer() {
            public static final long serialVersionUID = 1L;

            /**
             * {@inheritDoc}
             */
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                // DefaultListCellRenderer returns itself, which is a JLabel, so this cast holds.
                JLabel lb = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value != null) {
                    // For example, Locale.FRANCE gives "fr", which is then looked up as a key in
                    // the lang bundle; a missing key makes getString throw
                    // MissingResourceException. The value is null when nothing is selected, and
                    // then the default text is kept.
                    String lang = ((Locale) value).getLanguage().toLowerCase();
                    lb.setText(langBundle.getString(lang));
                }

                return lb;
            }

        };
        langCB.setRenderer(langRD);

        titleUsageBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "usage");
    }

    /**
     * Créer un bouton.
     * 
     * @param action
     *            action
     * @return bouton.
     */
    private JButton createButton(final String action) {

        // The button starts out showing the action string; updateLabels replaces that text.
        final JButton btn = new JButton(action);

        btn.setActionCommand(action);
        if (this.actionListener == null) {
            this.actionListener = new InternalActionListener(this);
        }
        btn.addActionListener(this.actionListener);
        return btn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale(Locale l) {

        // The locale and bundle are static, so they are shared by every panel. The bundle is
        // reloaded only when the locale actually changes; this panel's labels are always set from
        // it. A null argument throws
        // NullPointerException here.
        if (!l.equals(locale)) {
            locale = l;
            bundle = ResourceBundle.getBundle("com.brivirex.linkit.gui.text", locale);
        }
        updateLabels();

    }

    /**
     * Mise à jour des objets liés à la langue.
     */
    public void updateLabels() {
        // Every key read here must exist in the text bundle, or getString throws
        // MissingResourceException. The three test buttons share test.button.label, followed by
        // the ellipsis character U+2026.
        langLBL.setText(bundle.getString("guiLanguage.label"));

        titleUsageBorder.setTitle(bundle.getString("test.title"));

        directoriesTestLBL.setText(bundle.getString("test.directories.label"));
        directoriesTestBTN.setText(bundle.getString("test.button.label") + "\u2026");
        getConnectionTestLBL.setText(bundle.getString("test.getCon.label"));
        getConnectionTestBTN.setText(bundle.getString("test.button.label") + "\u2026");
        getEmailTestLBL.setText(bundle.getString("test.getEmail.label"));
        getEmailTestBTN.setText(bundle.getString("test.button.label") + "\u2026");
        closeBTN.setText(bundle.getString("test.button.close"));
    }

    /**
     * Texte d'aide en HTML.
     * 
     * @return texte d' aide.
     */
    public final String getHtmlUsage() {
        // The usage text is assembled by appending fixed HTML fragments in a StringBuffer; JLabel
        // renders it as HTML because it begins with the html tag.
        return new StringBuffer("<html><center><h2>").append("LinkIT-Communicator version 1.2.5").append("</h2><br>")
                .append("Copyright Example Software 2005 - 2012").append("</center>").append("<ul>")
                .append("<li>").append("<i>LinkIT-communicator.exe -generate</i>").append("<br>")
                .append("generate config file. <b>WARNING!! this file must be updated with YOUR values and not the testing values.</b>")
                .append("</li>")

                .append("<li>").append("<i>LinkIT-communicator.exe -directories</i>").append("<br>")
                .append("generate directories according to config file.").append("</li>")

                .append("<li>").append("<i>LinkIT-communicator.exe -mail</i>").append("<br>")
                .append("check new message from a pop account.").append("</li>")

                .append("<li>").append("<i>LinkIT-communicator.exe -countmail</i>").append("<br>")
                .append("get the number of messages available in pop account.").append("</li>")

                .append("<li>").append("<i>LinkIT-communicator.exe -send #filename# #responsename#</i>")
                .append("<br>")
                .append("send a message read from #filename# to BriviRex OTA server and write the response in a file called #responsename#.")
                .append("</li>")

                .append("<li>").append("<i>LinkIT-communicator.exe -sendall</i>").append("<br>")
                .append("send all messages from tosend directory and write responses in sent directory using same name for response files.")
                .append("</li>")

                .append("</ul>").append("</html>").toString();
    }

    /**
     * Listener des boutons.
     */
    private static class InternalActionListener implements ActionListener {
        /**
         * Panel parent.
         */
        private final ConfigurationTestPanel parent;

        /**
         * Constructeur.
         * 
         * @param parent
         *            panel parent.
         */
        public InternalActionListener(final ConfigurationTestPanel parent) {
            // Holds the panel so that a button event can call the matching test method on it.
            this.parent = parent;
        }

        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The command comes from setActionCommand in createButton; any command that matches no
            // branch is ignored.
            if (e.getActionCommand().equals("close")) {
                this.parent.close();

            } else if (e.getActionCommand().equals("dir")) {
                this.parent.testDir();

            } else if (e.getActionCommand().equals("conn")) {
                this.parent.testConn();

            } else if (e.getActionCommand().equals("get")) {
                this.parent.testGet();
            }
        }

    }

    /**
     * Ferme l'application et nettoie le répertoire de processing.
     */
    public void close() {
        // The configuration file is loaded before the processing directory is cleaned, and
        // System.exit then ends the whole JVM, so no code runs after it.
        Config.config("linkit-config.xml");

        FileService fileService = new FileService();
        fileService.cleanProcessingDir();

        System.exit(0);

    }

    /**
     * Tests connectivity through PingPort without loading the configuration; the boolean result
     * alone decides between the success box and an error dialog without a stack trace.
     */
    public void testConn() {
        if (PingPort.testConnection()) {
            success(bundle.getString("test.getCon.success"));

        } else {
            alert(bundle.getString("test.getCon.error"), null);
        }
    }

    /**
     * Test du compte de messagerie.
     */
    public void testGet() {
        // The try covers loading the configuration and counting the mails, so any failure there is
        // shown with its stack trace.
        try {
            // When the configuration cannot be loaded, the test stops at once with an alert that
            // carries no throwable.
            if (!Config.config("linkit-config.xml", false)) {
                alert(bundle.getString("configFileNotFound"), null);
                return;
            }

            MailService mailService = new MailService();
            int count = mailService.countMails();

            String pattern = bundle.getString("test.getEmail.success");

            // Passing the count as a String stops MessageFormat from applying number formatting
            // with the default locale's grouping; for example, 1234 stays "1234" rather than being
            // grouped.
            String msg = MessageFormat.format(pattern, "" + count);

            success(msg);

        } catch (Exception ex) {
            String pattern = bundle.getString("test.getEmail.error");
            // The arguments fill the pattern placeholders {0} to {6} in order: username, password,
            // host, port, protocol, a localized yes or no for SSL, and the folder.
            String msg = MessageFormat.format(pattern, Config.username, Config.password, Config.host, Config.port, Config.protocol, Config.useSSL ? bundle.getObject("yes") : bundle.getObject("no"), Config.folder);

            alert(msg, ex);
        }
    }

    private void alert(final String msg, final Exception e) {
        // Delegates to ErrorDialogBuilder, which finds the top-level window that will own the
        // dialog.
        ErrorDialogBuilder.show(this, msg, e);
    }

    private void success(final String msg) {
        // A modal information box, so the event thread waits here until the user dismisses it.
        JOptionPane.showMessageDialog(this, msg);
    }

    /**
     * Test des répertoires.
     */
    public void testDir() {
        // Same guard as testGet: without a loaded configuration the Config directory fields are
        // not checked.
        if (!Config.config("linkit-config.xml", false)) {
            alert(bundle.getString("configFileNotFound"), null);
            return;
        }

        // directories and names are parallel arrays, so names[i] is the key shown for
        // directories[i]; a change to one order must be made in both arrays.
        String[] directories = new String[] { Config.errorDir, Config.incomingDir, Config.sendDir, Config.sentDir, Config.responseDir, Config.processingDir };

        String[] names = new String[] { "errorDir", "incomingDir", "sendDir", "sentDir", "responseDir", "processingDir" };

        boolean error = false;
        String mainPattern = bundle.getString("test.directories.error");
        // Stops at the first failing directory. For example, if errorDir is present and writable
        // but incomingDir is missing, one alert names incomingDir and the later directories are
        // not checked.
        for (int i = 0; i < directories.length; ++i) {
            File dir = new File(directories[i]);
            String msg;

            if (!dir.exists()) {
                String pattern = bundle.getString("test.directories.error.missing");
                // {0} receives the path and {1} the field name; the result is then put into the
                // {0} of the general error pattern.
                msg = MessageFormat.format(pattern, directories[i], names[i]);

                String mainMsg = MessageFormat.format(mainPattern, msg);
                alert(mainMsg, null);
                error = true;
                break;

            } else if (!dir.canWrite()) {

                // The directory exists but File.canWrite reports that this process cannot write to
                // it.
                String pattern = bundle.getString("test.directories.error.readonly");
                msg = MessageFormat.format(pattern, directories[i], names[i]);

                String mainMsg = MessageFormat.format(mainPattern, msg);
                alert(mainMsg, null);
                error = true;
                break;
            }
        }

        // The success box appears only when every directory exists and is writable.
        if (!error) {
            final String msg = bundle.getString("test.directories.success");
            success(msg);
        }
    }

    /**
     * Affichage des dialogues d'erreur.
     */
    public static class ErrorDialogBuilder {
        public static void show(final Component parent, final String msg, final Throwable t) {
            // getRoot gives the top-level window that contains the panel; the dialog is then built
            // with the constructor that matches that window's type.
            final Component root = SwingUtilities.getRoot(parent);
            ErrorDialog dialog = null;

            if (root instanceof Dialog) {
                dialog = new ErrorDialog((Dialog) root, msg, t);

            } else {
                dialog = new ErrorDialog((Frame) root, msg, t);
            }

            // The dialog is modal, so this call blocks until its close button or the window close
            // disposes it.
            dialog.setVisible(true);
        }

    }

    /**
     * Modal error window that shows the message at the top, a scrolling stack trace when a
     * throwable is given, and a close button at the bottom.
     */
    public static class ErrorDialog extends JDialog {
        public static final long serialVersionUID = 1L;

        private final String message;

        private final Throwable t;

        /**
         * Constructor
         * 
         * @param owner
         *            The Dialog from which the dialog is displayed.
         */
        public ErrorDialog(final Dialog owner, final String message, final Throwable t) {
            super(owner);
            this.message = message;
            this.t = t;
            // init must come after both fields are set, because it reads message and t to build
            // the content.
            init();

            // Sized, placed and made modal as over a Frame, below.
            setSize(new Dimension(620, 350));
            setLocationRelativeTo(owner);
            setModal(true);
        }

        /**
         * Constructor
         * 
         * @param owner
         *            The Frame from which the dialog is displayed.
         */
        public ErrorDialog(final Frame owner, final String message, final Throwable t) {
            super(owner);
            this.message = message;
            this.t = t;
            init();

            // The size is set before setLocationRelativeTo, so the dialog is centred using its
            // final 620 by 350 size.
            setSize(new Dimension(620, 350));
            setLocationRelativeTo(owner);
            setModal(true);
        }

        // INITIALISATION

        /**
         * Initialisation
         */
        public void init() {
            // DISPOSE_ON_CLOSE frees the window when the title-bar close is used, which also ends
            // the modal wait.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            BorderLayout bl = new BorderLayout();
            this.getContentPane().setLayout(bl);

            JLabel lb = new JLabel(message);
            lb.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            this.getContentPane().add(lb, BorderLayout.NORTH);

            // throwable.
            if (t != null) {
                // Without a throwable the centre region stays empty and only the message and the
                // button are shown.
                this.getContentPane().add(new JScrollPane(getStacktraceComp()), BorderLayout.CENTER);
            }

            // close button.
            this.getContentPane().add(getCloseBTNPanel(), BorderLayout.SOUTH);
        }

        private JTextArea getStacktraceComp() {
            // Walks down to the innermost cause; for example, when a wrapper exception holds an
            // IOException, the IOException's trace is shown. The self-reference check stops the
            // loop when a cause points to itself.
            Throwable t2 = t;
            while (t2.getCause() != null && t2.getCause() != t2) {
                t2 = t2.getCause();
            }

            StringWriter sw = new StringWriter();
            // printStackTrace writes into the StringWriter, whose buffer then becomes the text of
            // the area.
            PrintWriter pw = new PrintWriter(sw, true);

            t2.printStackTrace(pw);
            String buffer = sw.getBuffer().toString();

            JTextArea ta = new JTextArea();
            ta.setEditable(false);
            ta.setText(buffer);
            // Moving the caret to 0 makes the scroll pane open at the top of the trace instead of
            // at its end.
            ta.setCaretPosition(0);

            return ta;
        }

        /**
         * Panneau du bouton close.
         * 
         * @return composant.
         */
        private JPanel getCloseBTNPanel() {
            JPanel p = new JPanel();

            GridBagLayout gbl = new GridBagLayout();
            p.setLayout(gbl);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(2, 5, 2, 5);

            gbc.weightx = 1.0;
            // Reads the outer class's static bundle, so the button is labelled in whatever locale
            // the panels last set.
            JButton closeBTN = new JButton(bundle.getString("test.button.close"));

            closeBTN.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Disposing the dialog ends the modal setVisible(true) call in
                    // ErrorDialogBuilder and frees its window.
                    ErrorDialog.this.dispose();
                }
            });

            p.add(closeBTN, gbc);

            return p;
        }

    }
}
