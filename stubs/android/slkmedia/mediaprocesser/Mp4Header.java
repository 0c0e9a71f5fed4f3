// Stand-in for the native media engine's MP4 container code: writes MP4 files without picture data
// whose header carries a duration and a video size, and reads duration and size back from the
// header of any MP4 file or http(s) URL (boxes parsed with org.mp4parser isoparser).
package android.slkmedia.mediaprocesser;

import org.mp4parser.BasicContainer;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.DataEntryUrlBox;
import org.mp4parser.boxes.iso14496.part12.DataInformationBox;
import org.mp4parser.boxes.iso14496.part12.DataReferenceBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.StaticChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part12.VideoMediaHeaderBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Date;

public class Mp4Header {

    /**
     * Writes an MP4 file with one empty video track: ftyp and moov only, no mdat. Durations are
     * stored with a 1000 Hz timescale, so they keep millisecond precision.
     * Throws UncheckedIOException when the file cannot be written.
     */
    public static void write(String path, long durationMs, int width, int height) {
        Date now = new Date();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(now);
        mvhd.setModificationTime(now);
        mvhd.setTimescale(1000);
        mvhd.setDuration(durationMs);
        mvhd.setNextTrackId(2);

        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(now);
        tkhd.setModificationTime(now);
        tkhd.setEnabled(true);
        tkhd.setInMovie(true);
        tkhd.setTrackId(1);
        tkhd.setDuration(durationMs);
        tkhd.setWidth(width);
        tkhd.setHeight(height);

        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(now);
        mdhd.setModificationTime(now);
        mdhd.setTimescale(1000);
        mdhd.setDuration(durationMs);
        mdhd.setLanguage("und");

        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("vide");
        hdlr.setName("VideoHandler");

        DataEntryUrlBox url = new DataEntryUrlBox();
        url.setFlags(1); // media data in this file
        DataReferenceBox dref = new DataReferenceBox();
        dref.addBox(url);
        DataInformationBox dinf = new DataInformationBox();
        dinf.addBox(dref);

        VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
        avc1.setDataReferenceIndex(1);
        avc1.setWidth(width);
        avc1.setHeight(height);
        avc1.setDepth(24);
        avc1.setFrameCount(1);
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(avc1);

        SampleTableBox stbl = new SampleTableBox();
        stbl.addBox(stsd);
        stbl.addBox(new TimeToSampleBox());
        stbl.addBox(new SampleToChunkBox());
        stbl.addBox(new SampleSizeBox());
        stbl.addBox(new StaticChunkOffsetBox());

        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(new VideoMediaHeaderBox());
        minf.addBox(dinf);
        minf.addBox(stbl);
        MediaBox mdia = new MediaBox();
        mdia.addBox(mdhd);
        mdia.addBox(hdlr);
        mdia.addBox(minf);
        TrackBox trak = new TrackBox();
        trak.addBox(tkhd);
        trak.addBox(mdia);
        MovieBox moov = new MovieBox();
        moov.addBox(mvhd);
        moov.addBox(trak);

        BasicContainer mp4 = new BasicContainer();
        mp4.addBox(new FileTypeBox("isom", 512, Arrays.asList("isom", "iso2", "avc1", "mp41")));
        mp4.addBox(moov);
        try (FileOutputStream out = new FileOutputStream(path)) {
            mp4.writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads duration (ms) and video size (first track with a size; 0x0 when there is none) from
     * a file path, a file:// path or an http(s) URL. Returns null when the input can't be read
     * or is not MP4.
     */
    static MediaInfo.MediaDetailInfo read(String path) {
        try (InputStream in = open(path)) {
            byte[] moovBytes = findMoov(new DataInputStream(in));
            if (moovBytes == null) {
                return null;
            }
            IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(moovBytes)));
            MovieBox moov = iso.getMovieBox();
            if (moov == null || moov.getMovieHeaderBox() == null) {
                return null;
            }
            MovieHeaderBox mvhd = moov.getMovieHeaderBox();
            MediaInfo.MediaDetailInfo info = new MediaInfo.MediaDetailInfo();
            info.durationMs = mvhd.getTimescale() > 0 ? mvhd.getDuration() * 1000 / mvhd.getTimescale() : 0;
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = trak.getTrackHeaderBox();
                if (tkhd != null && tkhd.getWidth() > 0 && tkhd.getHeight() > 0) {
                    info.videoWidth = (int) tkhd.getWidth();
                    info.videoHeight = (int) tkhd.getHeight();
                    break;
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a local path (optionally file://) or an http(s) URL. */
    static InputStream open(String path) throws IOException {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return new URL(path).openStream();
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new FileInputStream(new File(path));
    }

    /**
     * Walks the top-level boxes, skipping everything but moov, and returns the whole moov box
     * (header included). Stops at the first box whose type is not four printable characters.
     */
    private static byte[] findMoov(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            long size = ((header[0] & 0xffL) << 24) | ((header[1] & 0xffL) << 16) | ((header[2] & 0xffL) << 8) | (header[3] & 0xffL);
            String type = new String(header, 4, 4, "ISO-8859-1");
            if (!type.matches("[\\x20-\\x7e]{4}")) {
                return null;
            }
            int headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            if (type.equals("moov")) {
                long length = size - headerSize + 8; // copied with a plain 32-bit size header
                if (size < headerSize || length > Integer.MAX_VALUE) {
                    return null;
                }
                byte[] box = new byte[(int) length];
                box[0] = (byte) (length >>> 24);
                box[1] = (byte) (length >>> 16);
                box[2] = (byte) (length >>> 8);
                box[3] = (byte) length;
                System.arraycopy(header, 4, box, 4, 4);
                in.readFully(box, 8, box.length - 8);
                return box;
            }
            if (size == 0 || size < headerSize) {
                return null; // last box runs to the end of the file, or a broken size
            }
            long left = size - headerSize;
            while (left > 0) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        return null;
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
        }
    }
}
