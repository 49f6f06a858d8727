package D0;

import A0.G_2;
import A0.l_2;
import A0.r_2;
import A0.s_2;
import A0.v_2;

import i0.t_2;

import java.io.EOFException;

import k0.D_2;
import k0.d_2;
import k0.z_2;

/**
 * Image extractor whose variant picks the container: 0 is AVIF, 1 is HEIF, anything else is WebP.
 */
public final class a_2 implements r_2 {
    public final int a;
    public final t_2 b;
    public final G_2 c;

    /**
     * Each variant gets its own 4-byte scratch buffer b for the words read in h. Each also gets a
     * delegate c carrying that variant's MIME type. Variant 0 has no case here and takes the
     * default branch.
     */
    public a_2(int i) {
        this.a = i;
        switch (i) {
            case 1:
                this.b = new t_2(4);
                this.c = new G_2(-1, -1, "image/heif");
                return;
            case 2:
                this.b = new t_2(4);
                this.c = new G_2(-1, -1, "image/webp");
                return;
            default:
                this.b = new t_2(4);
                this.c = new G_2(-1, -1, "image/avif");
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
    public final void a() {
    }

    @Override
    public final int f(s_2 input, v_2 seekPosition) throws EOFException, D_2, k0.a_2, d_2, k0.s_2, k0.v_2, z_2 {
        // Every variant forwards to the same delegate c, so this switch does not change how data
        // is read. The container difference lives only in c's MIME type and in h.
        switch (this.a) {
            case 0:
                return this.c.f(input, seekPosition);
            case 1:
                return this.c.f(input, seekPosition);
            default:
                return this.c.f(input, seekPosition);
        }
    }

    @Override
    public final boolean h(s_2 input) {
        switch (this.a) {
            case 0: {
                // Under ISO BMFF the first word of a box is its size and is not checked; the
                // second word is the box type.
                l_2 src = (l_2) input;
                src.b(4, false);
                this.b.D(4);
                src.n(this.b.a, 0, 4, false);
                // "ftyp" box
                if (this.b.w() == 1718909296) {
                    // Only the major brand right after the type is compared. Compatible brands are
                    // never read, so a file with any other major brand returns false.
                    this.b.D(4);
                    src.n(this.b.a, 0, 4, false);
                    // "avif" brand
                    if (this.b.w() == 1635150182) {
                        return true;
                    }
                }
                return false;
            }
            case 1: {
                l_2 src2 = (l_2) input;
                src2.b(4, false);
                this.b.D(4);
                src2.n(this.b.a, 0, 4, false);
                // "ftyp" box
                if (this.b.w() == 1718909296) {
                    this.b.D(4);
                    src2.n(this.b.a, 0, 4, false);
                    // "heic" brand
                    if (this.b.w() == 1751476579) {
                        return true;
                    }
                }
                return false;
            }
            default: {
                // RIFF puts the tag first and the 4-byte chunk size second. Here the size word is
                // passed over only after the tag matches.
                this.b.D(4);
                l_2 src3 = (l_2) input;
                src3.n(this.b.a, 0, 4, false);
                // "RIFF" header
                if (this.b.w() == 1380533830L) {
                    src3.b(4, false);
                    this.b.D(4);
                    src3.n(this.b.a, 0, 4, false);
                    // "WEBP" form type
                    if (this.b.w() == 1464156752L) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public final void i(long position, long timeUs) {
        switch (this.a) {
            case 0:
                this.c.i(position, timeUs);
                return;
            case 1:
                this.c.i(position, timeUs);
                return;
            default:
                this.c.i(position, timeUs);
                return;
        }
    }

    @Override
    public final void m(A0.t_2 output) {
        switch (this.a) {
            case 0:
                this.c.m(output);
                return;
            case 1:
                this.c.m(output);
                return;
            default:
                this.c.m(output);
                return;
        }
    }
}
