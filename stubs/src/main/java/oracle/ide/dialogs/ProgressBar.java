/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a task on a background thread while a modal progress dialog shows. start returns when the
 * task has ended. The task reports through updateProgress and calls setDoneStatus when it is done;
 * the dialog also closes if the task ends without it. Without a display the task runs on the
 * calling thread.
 */
public class ProgressBar {
  private final Component _parent;
  private final String _title;
  private final Runnable _task;
  private final boolean _cancellable;
  private final JProgressBar _bar = new JProgressBar(0, 100);
  private final JLabel _text = new JLabel(" ");
  private final JLabel _detail = new JLabel(" ");
  private JDialog _dialog;
  private volatile boolean _cancelled;
  private volatile boolean _done;

  public ProgressBar(Component parent, String title, Runnable task, boolean cancellable) {
    _parent = parent;
    _title = title;
    _task = task;
    _cancellable = cancellable;
  }

  /** Runs the task, showing text and detail until the task reports its own. */
  public void start(String text, String detail) {
    _text.setText(text);
    _detail.setText(detail);
    if (GraphicsEnvironment.isHeadless()) {
      runTask();
      return;
    }
    _bar.setIndeterminate(true);
    Window owner = _parent instanceof Window ? (Window)_parent
                 : _parent != null ? SwingUtilities.getWindowAncestor(_parent) : null;
    _dialog = new JDialog(owner, _title, JDialog.ModalityType.APPLICATION_MODAL);
    _dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    JPanel panel = new JPanel(new BorderLayout(4, 4));
    panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    panel.add(_text, BorderLayout.NORTH);
    panel.add(_bar, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());
    south.add(_detail, BorderLayout.CENTER);
    if (_cancellable) {
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _cancelled = true;
        }
      });
      south.add(cancel, BorderLayout.EAST);
    }
    panel.add(south, BorderLayout.SOUTH);
    _dialog.getContentPane().add(panel);
    _dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        Thread thread = new Thread(new Runnable() {
          public void run() {
            runTask();
          }
        }, _title == null ? "Progress" : _title);
        thread.start();
      }
    });
    _dialog.pack();
    _dialog.setSize(Math.max(_dialog.getWidth(), 400), _dialog.getHeight());
    _dialog.setLocationRelativeTo(_parent);
    _dialog.setVisible(true);
  }

  private void runTask() {
    try {
      _task.run();
    } finally {
      setDoneStatus();
    }
  }

  /** Shows progress text and detail; a null leaves that line as it is. */
  public void updateProgress(String text, String detail) {
    setTexts(text, detail);
  }

  /** Shows the percentage done with text and detail. */
  public void updateProgress(int percent, String text, String detail) {
    final int value = percent;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _bar.setIndeterminate(false);
        _bar.setValue(value);
      }
    });
    setTexts(text, detail);
  }

  private void setTexts(final String text, final String detail) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (text != null) {
          _text.setText(text);
        }
        if (detail != null) {
          _detail.setText(detail);
        }
      }
    });
  }

  /** The task is done: the dialog closes. */
  public void setDoneStatus() {
    if (_done) {
      return;
    }
    _done = true;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (_dialog != null) {
          _dialog.setVisible(false);
          _dialog.dispose();
        }
      }
    });
  }

  public boolean hasUserCancelled() {
    return _cancelled;
  }
}
