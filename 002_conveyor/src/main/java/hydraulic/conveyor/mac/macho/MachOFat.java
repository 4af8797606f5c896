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

    private final byte[] magic;
    private final long numFatArch;
    private final List<FatArch> fatArchs;

    public MachOFat(KaitaiStream _io) {
        super(_io);
        this.magic = _io.readBytes(4);
        if (!Arrays.equals(magic, MAGIC))
            throw new KaitaiStream.ValidationNotEqualError(MAGIC, magic, _io, "/seq/0");
        this.numFatArch = _io.readU4be();
        this.fatArchs = new ArrayList<>();
        for (long i = 0; i < numFatArch; i++)
            fatArchs.add(new FatArch(_io, this));
    }

    public byte[] magic() { return magic; }
    public long numFatArch() { return numFatArch; }
    public List<FatArch> fatArchs() { return fatArchs; }

    /** One slice: its CPU type and where in the file its thin Mach-O lies. */
    public static class FatArch extends KaitaiStruct {
        private final long cpuType;
        private final long cpuSubtype;
        private final long ofsObject;
        private final long lenObject;
        private final long align;
        private MachO object;

        public FatArch(KaitaiStream _io, MachOFat _parent) {
            super(_io);
            this._parent = _parent;
            this.cpuType = _io.readU4be();
            this.cpuSubtype = _io.readU4be();
            this.ofsObject = _io.readU4be();
            this.lenObject = _io.readU4be();
            this.align = _io.readU4be();
        }

        public long cpuType() { return cpuType; }
        public long cpuSubtype() { return cpuSubtype; }
        public long ofsObject() { return ofsObject; }
        public long lenObject() { return lenObject; }
        public long align() { return align; }

        /** The thin Mach-O of this slice, parsed on first use. */
        public MachO object() {
            if (object != null)
                return object;
            long pos = _io.pos();
            _io.seek(ofsObject);
            byte[] bytes = _io.readBytes(lenObject);
            _io.seek(pos);
            object = new MachO(new ByteBufferKaitaiStream(bytes));
            return object;
        }
    }
}
