// Stand-in for the outside library ro.ieugen.mboxiterator, which no registry serves: only the
// members the project calls, handing on to Apache James mime4j's mbox iterator.
package ro.ieugen.mboxiterator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Iterates over the messages of an mbox file, one CharBuffer per message.
 */
public class MboxIterator implements Iterable<CharBuffer>, Closeable {

    private final org.apache.james.mime4j.mboxiterator.MboxIterator delegate;

    private MboxIterator(org.apache.james.mime4j.mboxiterator.MboxIterator delegate) {
        this.delegate = delegate;
    }

    public static Builder fromFile(File file) {
        return new Builder(file);
    }

    @Override
    public Iterator<CharBuffer> iterator() {
        Iterator<org.apache.james.mime4j.mboxiterator.CharBufferWrapper> messages = delegate.iterator();
        return new Iterator<CharBuffer>() {
            @Override
            public boolean hasNext() {
                return messages.hasNext();
            }

            @Override
            public CharBuffer next() {
                return CharBuffer.wrap(messages.next().toString());
            }
        };
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    /** Options of the iterator: the charset the mbox file is read with. */
    public static class Builder {

        private final org.apache.james.mime4j.mboxiterator.MboxIterator.Builder delegate;

        Builder(File file) {
            this.delegate = org.apache.james.mime4j.mboxiterator.MboxIterator.fromFile(file);
        }

        public Builder charset(Charset charset) {
            delegate.charset(charset);
            return this;
        }

        public MboxIterator build() throws IOException {
            return new MboxIterator(delegate.build());
        }
    }
}
