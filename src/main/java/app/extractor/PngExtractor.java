/*
 * Handles PNG input by forwarding sniff, init, seek and read to a single SignatureExtractor built
 * from the PNG signature prefix, the constant 2 and the "image/png" type, so all detection and
 * parsing happens in that delegate. The delegate is created with this extractor and kept for its
 * whole life, and release leaves it untouched.
 */
package app.extractor;

import media.MediaDataSource;
import media.MediaDecoder;
import media.MediaLoader;
import media.MediaParseException;
import media.MediaProcessor;
import media.MediaSource;

import java.io.EOFException;
import java.io.InterruptedIOException;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.PositionHolder;
import extractor.SignatureExtractor;

public final class PngExtractor implements Extractor {
    // 35152 is 0x8950, the first two bytes of the PNG file signature
    private final SignatureExtractor pngDecoder = new SignatureExtractor(35152, 2, "image/png");

    @Override
    public void seek(long position, long timeUs) {
        
        pngDecoder.seek(position, timeUs);
    }

    @Override
    public boolean sniff(ExtractorInput input)
        throws MediaProcessor.ProcessorException,
               MediaDecoder.DecoderException,
               MediaLoader.LoaderException,
               MediaParseException,
               MediaSource.SourceException,
               MediaDataSource.DataSourceException,
               EOFException,
               InterruptedIOException 
    {

        return pngDecoder.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        pngDecoder.init(output);
    }

    /**
     * Nothing is freed here, so the delegate keeps its state and output after release.
     */
    @Override
    public void release() {
        
    }

    @Override
    public int read(ExtractorInput input, PositionHolder positionHolder)
        throws MediaProcessor.ProcessorException,
               MediaDecoder.DecoderException,
               MediaLoader.LoaderException,
               MediaParseException,
               MediaSource.SourceException,
               MediaDataSource.DataSourceException,
               EOFException,
               InterruptedIOException 
    {
        // The result code and any thrown exception come straight from the delegate, unchanged.
        return pngDecoder.read(input, positionHolder);
    }
}
