/*
 * Stand-in for an R8-renamed outside interface that SharedProfileHelper implements: a seeker in a
 * media stream (its seek map, a read from the input, the start of a seek). The library's own
 * interface is package-private, so the app's code can't name it.
 */
package t1;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;

public interface g_2 {
    SeekMap a();

    long e(ExtractorInput input);

    void g(long position);
}
