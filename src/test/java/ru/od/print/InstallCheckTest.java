/*
 * Runs WebStartRunner with an install-check link and checks that it shows a Swing message and
 * exits with status 0. A second thread acts as the user: every 200 ms it looks for a showing
 * JDialog, stores its message and presses OK. A SecurityManager that allows everything but turns
 * System.exit into a SecurityException lets the test read the exit status without the JVM
 * stopping. The manager is removed in finally.
 */
package ru.od.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Window;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class InstallCheckTest {

    @Test
    void installCheckLinkShowsItsMessageAndExitsWithZero() throws Exception {
        AtomicReference<Object> message = new AtomicReference<>();
        Thread user = new Thread(() -> {
            try {
                while (message.get() == null) {
                    Thread.sleep(200);
                    for (Window window : Window.getWindows()) {
                        if (window.isShowing() && window instanceof JDialog) {
                            // A dialog built by JOptionPane holds the pane as the first component
                            // of its content pane.
                            JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                            message.set(pane.getMessage());
                            // Setting the value on the event thread closes the dialog, because
                            // JOptionPane's dialog hides itself when the value changes.
                            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        user.start();
        System.setSecurityManager(new SecurityManager() {
            // The empty check grants every other permission, so installing the manager blocks
            // nothing but exit.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> WebStartRunner.main(new String[]{"odgprint:test_run_odg_78965"}));
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The message is stored before OK is pressed, and main cannot reach exit before the dialog
        // closes, so it is always set by now.
        assertEquals("Проверка установки прошла успешна. Нажмите \"ОК\" для завершения.", message.get());
    }
}
