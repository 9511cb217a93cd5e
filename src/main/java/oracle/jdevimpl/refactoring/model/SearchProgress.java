/*
 * Runs a search operation's doSearch, either directly in the calling thread or on a separate
 * "Search" thread while a modal dialog holds the event thread. Progress calls come from the search
 * thread and are posted to the event thread with invokeLater; before createDialog has built the
 * components they do nothing. The Cancel button and closing the window both go through cancel,
 * which sets the flags and notifies listeners once. A RuntimeException or Error thrown on the
 * search thread is kept and rethrown from start after the thread has been joined.
 */
package oracle.jdevimpl.refactoring.model;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import oracle.ide.Ide;
import oracle.jdeveloper.refactoring.model.DeterminateProgressIndicator;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Runs the search of a SearchOperationImpl while a modal progress dialog shows how far
 * it got. The dialog's Cancel button marks the operation as cancelled by the user.
 * Without a user interface, or off the event thread, the search simply runs in the
 * calling thread.
 */
class SearchProgress implements DeterminateProgressIndicator
{
  private final SearchOperationImpl _searchOperation;
  /**
   * Copy-on-write lets the search thread add or remove listeners while cancel iterates over them
   * on the event thread.
   */
  private final List<ActionListener> _listeners = new CopyOnWriteArrayList<ActionListener>();
  /**
   * Written on the event thread by cancel and read from the search thread through isUserCancelled,
   * so it must be volatile.
   */
  private volatile boolean _cancelled;

  /**
   * These stay null when the search runs without a dialog, and the progress setters check for null
   * and drop their updates in that case.
   */
  private JDialog _dialog;
  private JLabel _textLabel;
  private JLabel _stepLabel;
  private JProgressBar _progressBar;

  SearchProgress(SearchOperationImpl searchOperation)
  {
    _searchOperation = searchOperation;
  }

  /**
   * Runs the search and returns once it has finished or was cancelled.
   */
  void start()
  {
    // Clears the operation's flag so an earlier cancel does not stop this search at once.
    _searchOperation.setUserCancelled(false);
    if (!SwingUtilities.isEventDispatchThread() || !Ide.getIdeArgs().getCreateUI())
    {
      _searchOperation.doSearch(this);
      return;
    }

    createDialog();
    // A one-element array lets the anonymous Runnable store a failure, because the local variables
    // it captures must be effectively final.
    final Throwable[] failure = new Throwable[1];
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          _searchOperation.doSearch(SearchProgress.this);
        }
        catch (RuntimeException e)
        {
          failure[0] = e;
        }
        catch (Error e)
        {
          failure[0] = e;
        }
        finally
        {
          // Hiding the dialog is posted from the finally block, so the modal setVisible call
          // returns even when the search throws.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              _dialog.setVisible(false);
              _dialog.dispose();
            }
          });
        }
      }
    }, "Search"); // NOI18N
    thread.start();

    // The modal dialog keeps events flowing until the search thread closes it.
    _dialog.setVisible(true);
    try
    {
      // The dialog is hidden before the thread has fully ended; join waits for it and makes the
      // value written to failure visible to this thread.
      thread.join();
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt status that was cleared when InterruptedException was thrown.
      Thread.currentThread().interrupt();
    }

    if (failure[0] instanceof RuntimeException)
    {
      throw (RuntimeException) failure[0];
    }
    if (failure[0] instanceof Error)
    {
      throw (Error) failure[0];
    }
  }

  private void createDialog()
  {
    Window owner = Ide.getMainWindow();
    _dialog = new JDialog(owner, RefactoringArb.getString(47));
    _dialog.setModal(true);
    // Closing the window only requests a cancel; the dialog stays open until the search thread
    // disposes of it.
    _dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    _dialog.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        cancel();
      }
    });

    _textLabel = new JLabel(RefactoringArb.getString(47));
    _stepLabel = new JLabel(" ");
    _progressBar = new JProgressBar(0, 100);
    // The bar stays indeterminate until the first setProgress call gives it a value between 0 and
    // 100.
    _progressBar.setIndeterminate(true);

    JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText")); // NOI18N
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancel();
      }
    });

    JPanel labels = new JPanel(new BorderLayout(0, 4));
    labels.add(_textLabel, BorderLayout.NORTH);
    labels.add(_stepLabel, BorderLayout.SOUTH);

    JPanel buttons = new JPanel();
    buttons.add(cancelButton);

    JPanel content = new JPanel(new BorderLayout(0, 6));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(labels, BorderLayout.NORTH);
    content.add(_progressBar, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);

    _dialog.setContentPane(content);
    _dialog.setSize(420, 150);
    _dialog.setLocationRelativeTo(owner);
  }

  /**
   * Marks the search as cancelled and tells the listeners, which stop running queries.
   */
  private void cancel()
  {
    // Both the button and the window close can call this, and the guard makes listeners receive
    // only one event.
    if (!_cancelled)
    {
      _cancelled = true;
      _searchOperation.setUserCancelled(true);
      List<ActionListener> listeners = new ArrayList<ActionListener>(_listeners);
      for (ActionListener listener : listeners)
      {
        listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "canceled")); // NOI18N
      }
    }
  }

  public void setProgressText(final String text)
  {
    if (_textLabel != null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _textLabel.setText(text);
        }
      });
    }
  }

  public void setProgressStepText(final String text)
  {
    if (_stepLabel != null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // Blank text becomes a single space so the label keeps its height in the layout.
          _stepLabel.setText(text == null || text.trim().length() == 0 ? " " : text);
        }
      });
    }
  }

  public void setProgress(final int progress)
  {
    if (_progressBar != null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _progressBar.setIndeterminate(false);
          _progressBar.setValue(progress);
        }
      });
    }
  }

  public void addActionListener(ActionListener listener)
  {
    _listeners.add(listener);
  }

  public void removeActionListener(ActionListener listener)
  {
    _listeners.remove(listener);
  }

  public boolean isUserCancelled()
  {
    // Also true when the operation was marked cancelled by some other caller.
    return _cancelled || _searchOperation.isUserCancelled();
  }
}
