/*
 * Drains an InputStream on a daemon thread and keeps only a bounded prefix of what it reads. The
 * constructor picks the buffer from mode: 1 gives a StringBuilder of decoded text and 0 a
 * ByteArrayOutputStream of raw bytes. run() then reads 256-byte chunks until end of stream or an
 * error.
 */
package app.pip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 在后台线程中读取输入流，并把内容存入有上限的缓冲区 */
public final class AppEntry extends Thread {
   public final InputStream input;
   /** 输出缓冲区。mode 1 存字符（StringBuilder），其余存字节（ByteArrayOutputStream） */
   public final Object buffer;
   public final int mode;

   public AppEntry(InputStream input, int mode) {
      this.mode = mode;
      switch (mode) {
         default:
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            this.buffer = bytes;
            this.input = input;
            // Set in the constructor, before start() can run, so that a blocked read never keeps
            // the JVM alive.
            this.setDaemon(true);
            return;
         case 1:
            this.buffer = new StringBuilder();
            this.input = input;
            this.setDaemon(true);
            return;
      }
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            byte[] chunk = new byte[256];

            while (true) {
               try {
                  int read = this.input.read(chunk);
                  // A count of zero also ends the loop, and this mode leaves the stream open.
                  if (read <= 0) {
                     return;
                  }

                  ByteArrayOutputStream bytes = (ByteArrayOutputStream)this.buffer;
                  // 超过 12288 字节后只继续读取，不再保存
                  if (bytes.size() >= 12288) {
                     // The cap is checked before the write, so the last kept chunk can pass it.
                     // For example, at 12200 bytes a full 256-byte read is still stored, giving
                     // 12456.
                     continue;
                  }

                  try {
                     bytes.write(chunk, 0, read);
                  } catch (Throwable writeError) {
                     // A failed write ends the thread and keeps whatever was stored before it.
                     return;
                  }
               } catch (Throwable readError) {
                  return;
               }
            }
         default:
            StringBuilder text = (StringBuilder)this.buffer;
            InputStream in = this.input;
            byte[] textChunk = new byte[256];

            while (true) {
               try {
                  int read = in.read(textChunk);
                  // A zero-byte read keeps looping. Only -1 or a thrown error falls through to
                  // closing the stream.
                  if (read >= 0) {
                     // 最多保存 4096 个字符，其余内容读完即丢弃
                     if (text.length() < 4096) {
                        // Trims the byte count to the room that is left. At length 4000, a
                        // 256-byte read keeps 96 bytes, which are decoded with the platform
                        // default charset.
                        read = Math.min(read, 4096 - text.length());
                        text.append(new String(textChunk, 0, read));
                     }
                     continue;
                  }
               } catch (Throwable readError) {
               }

               try {
                  // A failure to close is ignored, because the thread ends either way.
                  in.close();
               } catch (Throwable closeError) {
               }

               return;
            }
      }
   }
}
