/*
 * Recognises and reads single-image files of one container type, chosen by the int given to the
 * constructor and kept in a. sniff tests the first twelve bytes for a container signature using
 * the four-byte scratch buffer b. init, read and seek forward unchanged to the wrapped
 * SingleSampleExtractor c, which does the extraction. Callers follow the usual extractor order:
 * sniff, then init, then repeated read, with seek when repositioning.
 */
package D0;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

/**
 * Image extractor whose variant picks the container: 0 is AVIF, 1 is HEIF, anything else is WebP.
 */
public final class a_2 implements Extractor {
    public final int a;
    public final ParsableByteArray b;
    public final SingleSampleExtractor c;

    /**
     * The variant sets the MIME type handed to c: 1 gives image/heif, 2 gives image/webp, and any
     * other value, 0 included, gives image/avif.
     */
    public a_2(int i) {
        this.a = i;
        switch (i) {
            case 1:
                this.b = new ParsableByteArray(4);
                this.c = new SingleSampleExtractor(-1, -1, "image/heif");
                return;
            case 2:
                this.b = new ParsableByteArray(4);
                this.c = new SingleSampleExtractor(-1, -1, "image/webp");
                return;
            default:
                this.b = new ParsableByteArray(4);
                this.c = new SingleSampleExtractor(-1, -1, "image/avif");
                return;
        }
    }

    private final void b() {
    }

    private final void d() {
    }

    private final void e() {
    }

    @Override
    public final void release() {
    }

    @Override
    public final int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        // Every branch makes the same call on c, so the result codes are c's own.
        switch (this.a) {
            case 0:
                return this.c.read(input, seekPosition);
            case 1:
                return this.c.read(input, seekPosition);
            default:
                return this.c.read(input, seekPosition);
        }
    }

    @Override
    public final boolean sniff(ExtractorInput input) throws IOException {
        switch (this.a) {
            case 0: {
                // The input is cast without a check, so sniff needs a DefaultExtractorInput;
                // skipping four bytes passes over the box size field before the type bytes are
                // peeked.
                DefaultExtractorInput src = (DefaultExtractorInput) input;
                src.advancePeekPosition(4, false);
                // reset(4) puts the position back to 0 with limit 4 before each peek, since the
                // previous readUnsignedInt left it at the end; with allowEndOfInput false, an
                // input that is too short throws instead of returning false.
                this.b.reset(4);
                src.peekFully(this.b.getData(), 0, 4, false);
                // "ftyp" box
                if (this.b.readUnsignedInt() == 1718909296) {
                    this.b.reset(4);
                    // peekFully already moved the peek position past the type bytes, so this reads
                    // offsets 8 to 11, the major brand; compatible brands further on are never
                    // examined.
                    src.peekFully(this.b.getData(), 0, 4, false);
                    // "avif" brand
                    if (this.b.readUnsignedInt() == 1635150182) {
                        return true;
                    }
                }
                return false;
            }
            case 1: {
                // Same steps as the AVIF check, accepting only the heic major brand.
                DefaultExtractorInput src2 = (DefaultExtractorInput) input;
                src2.advancePeekPosition(4, false);
                this.b.reset(4);
                src2.peekFully(this.b.getData(), 0, 4, false);
                // "ftyp" box
                if (this.b.readUnsignedInt() == 1718909296) {
                    this.b.reset(4);
                    src2.peekFully(this.b.getData(), 0, 4, false);
                    // "heic" brand
                    if (this.b.readUnsignedInt() == 1751476579) {
                        return true;
                    }
                }
                return false;
            }
            default: {
                this.b.reset(4);
                DefaultExtractorInput src3 = (DefaultExtractorInput) input;
                src3.peekFully(this.b.getData(), 0, 4, false);
                // "RIFF" header
                if (this.b.readUnsignedInt() == 1380533830L) {
                    // The RIFF tag is read at offset 0 with no skip; skipping four bytes here
                    // passes its size field, so the form type comes from offsets 8 to 11.
                    src3.advancePeekPosition(4, false);
                    this.b.reset(4);
                    src3.peekFully(this.b.getData(), 0, 4, false);
                    // "WEBP" form type
                    if (this.b.readUnsignedInt() == 1464156752L) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public final void seek(long position, long timeUs) {
        switch (this.a) {
            case 0:
                this.c.seek(position, timeUs);
                return;
            case 1:
                this.c.seek(position, timeUs);
                return;
            default:
                this.c.seek(position, timeUs);
                return;
        }
    }

    @Override
    public final void init(ExtractorOutput output) {
        switch (this.a) {
            case 0:
                this.c.init(output);
                return;
            case 1:
                this.c.init(output);
                return;
            default:
                this.c.init(output);
                return;
        }
    }
}
