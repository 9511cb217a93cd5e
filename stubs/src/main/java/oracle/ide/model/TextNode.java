/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;

/**
 * A node whose content is text. The TextBuffer is read from the file (UTF-8) on the first
 * acquire and kept from then on, so edits live in it until save() writes it back.
 */
public class TextNode extends Node {
  private TextBuffer _textBuffer;
  private int _acquireCount;

  public TextNode() {
  }

  public TextNode(URL url) {
    super(url);
  }

  public Attributes getAttributes() {
    return new Attributes(ElementAttributes.RENAMEABLE);
  }

  public synchronized TextBuffer acquireTextBuffer() {
    if (_textBuffer == null) {
      TextBuffer textBuffer = new TextBuffer();
      URL url = getURL();
      if (url != null && URLFileSystem.exists(url) && !URLFileSystem.isDirectory(url)) {
        try {
          byte[] bytes = Files.readAllBytes(new File(URLFileSystem.getPlatformPathName(url)).toPath());
          textBuffer.append(new String(bytes, StandardCharsets.UTF_8).toCharArray());
        } catch (IOException e) {
          return null;
        }
      }
      _textBuffer = textBuffer;
      // Any change of the text leaves the node dirty until it is saved.
      textBuffer.addTextBufferListener(new TextBufferListener() {
        public void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData) {
          markDirty(true);
        }

        public void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData) {
          markDirty(true);
        }

        public void attributeUpdate(TextBuffer buffer, int attribute) {
        }
      });
    }
    _acquireCount++;
    return _textBuffer;
  }

  public synchronized void releaseTextBuffer() {
    if (_acquireCount > 0) {
      _acquireCount--;
    }
  }

  /** Writes the buffer's text to the node's URL, creating missing directories. */
  public void save() throws IOException {
    TextBuffer textBuffer;
    synchronized (this) {
      textBuffer = _textBuffer;
    }
    URL url = getURL();
    if (textBuffer != null && url != null) {
      File file = new File(URLFileSystem.getPlatformPathName(url));
      File parent = file.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      String text = textBuffer.getString(0, textBuffer.getLength());
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    super.save();
  }
}
