package ru.dalralor.jxera2.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Closing a window only hides it; the program goes on in the tray.
 */
public class CloseEvent extends WindowAdapter {
    private final JFrame frame;

    public CloseEvent(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        frame.setVisible(false);
    }
}
