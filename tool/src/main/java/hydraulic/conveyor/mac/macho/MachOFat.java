package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fat (multi-architecture) Mach-O file: a big-endian header listing the offsets of thin Mach-O slices.
 * Written in the shape of a Kaitai Struct parser. A file without the fat magic throws
 * {@link KaitaiStream.ValidationNotEqualError}, so callers can fall back to {@link MachO}.
 */
public class MachOFat extends KaitaiStruct {
    private static final byte[] MAGIC = new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE };

    private final List<FatArch> fatArchs;

    public MachOFat(KaitaiStream _io) {
        super(_io);
        byte[] magic = _io.readBytes(4);
        if (!Arrays.equals(magic, MAGIC))
            throw new KaitaiStream.ValidationNotEqualError(MAGIC, magic, _io, "/seq/0");
        // Fat headers are big-endian whatever the byte order of their slices.
        long numFatArch = _io.readU4be();
        this.fatArchs = new ArrayList<>();
        for (long i = 0; i < numFatArch; i++)
            fatArchs.add(new FatArch(_io, this));
    }

    public List<FatArch> fatArchs() { return fatArchs; }

    /** One slice: where in the file its thin Mach-O lies. */
    public static class FatArch extends KaitaiStruct {
        private final long ofsObject;
        private final long lenObject;
        private MachO object;

        public FatArch(KaitaiStream _io, MachOFat _parent) {
            super(_io);
            this._parent = _parent;
            _io.readBytes(8);  // CPU type and subtype
            // Offsets and sizes are 32 bit, so every slice must lie within the first 4 GiB.
            this.ofsObject = _io.readU4be();
            this.lenObject = _io.readU4be();
            _io.readBytes(4);  // alignment
        }

        public long ofsObject() { return ofsObject; }
        public long lenObject() { return lenObject; }

        /** The thin Mach-O of this slice, parsed on first use. */
        public MachO object() {
            if (object != null)
                return object;
            // The position is restored after the lazy read so that other reads from the shared
            // stream are undisturbed.
            long pos = _io.pos();
            _io.seek(ofsObject);
            byte[] bytes = _io.readBytes(lenObject);
            _io.seek(pos);
            // Parsed from a copy of the slice, so offsets inside it count from the start of the
            // slice.
            object = new MachO(new ByteBufferKaitaiStream(bytes));
            return object;
        }
    }
}
