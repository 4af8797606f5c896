package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thin Mach-O file: its header and load commands, written in the shape of a Kaitai Struct parser. Only the
 * dylib load commands have their bodies parsed; other commands keep their raw bytes.
 */
public class MachO extends KaitaiStruct {
    public enum MagicType {
        MACHO_LE_X86(0xCEFAEDFEL),
        MACHO_LE_X64(0xCFFAEDFEL),
        MACHO_BE_X86(0xFEEDFACEL),
        MACHO_BE_X64(0xFEEDFACFL);

        private final long id;
        MagicType(long id) { this.id = id; }
        public long id() { return id; }

        public static MagicType byId(long id) {
            for (MagicType t : values()) if (t.id == id) return t;
            return null;
        }
    }

    public enum LoadCommandType {
        SEGMENT(0x1L),
        SYMTAB(0x2L),
        DYSYMTAB(0xBL),
        LOAD_DYLIB(0xCL),
        ID_DYLIB(0xDL),
        LOAD_DYLINKER(0xEL),
        SEGMENT_64(0x19L),
        UUID(0x1BL),
        CODE_SIGNATURE(0x1DL),
        LOAD_WEAK_DYLIB(0x80000018L),
        RPATH(0x8000001CL),
        REEXPORT_DYLIB(0x8000001FL),
        LAZY_LOAD_DYLIB(0x20L),
        LOAD_UPWARD_DYLIB(0x80000023L),
        BUILD_VERSION(0x32L),
        MAIN(0x80000028L);

        private final long id;
        LoadCommandType(long id) { this.id = id; }
        public long id() { return id; }

        private static final Map<Long, LoadCommandType> byId = new HashMap<>();
        static { for (LoadCommandType t : values()) byId.put(t.id, t); }

        /** Returns null for a command type this parser doesn't name. */
        public static LoadCommandType byId(long id) { return byId.get(id); }
    }

    private final MagicType magic;
    private final boolean littleEndian;
    private final boolean is64;
    private final long cpuType;
    private final long cpuSubtype;
    private final long fileType;
    private final long numLoadCommands;
    private final long sizeOfLoadCommands;
    private final long flags;
    private final List<LoadCommand> loadCommands;

    public MachO(KaitaiStream _io) {
        super(_io);
        long m = _io.readU4be();
        this.magic = MagicType.byId(m);
        if (magic == null)
            throw new KaitaiStream.ValidationNotEqualError(MagicType.MACHO_BE_X64.id(), m, _io, "/seq/0");
        this.littleEndian = magic == MagicType.MACHO_LE_X86 || magic == MagicType.MACHO_LE_X64;
        this.is64 = magic == MagicType.MACHO_LE_X64 || magic == MagicType.MACHO_BE_X64;
        this.cpuType = u4();
        this.cpuSubtype = u4();
        this.fileType = u4();
        this.numLoadCommands = u4();
        this.sizeOfLoadCommands = u4();
        this.flags = u4();
        if (is64)
            u4();  // reserved
        this.loadCommands = new ArrayList<>();
        for (long i = 0; i < numLoadCommands; i++)
            loadCommands.add(new LoadCommand(_io, this));
    }

    private long u4() { return littleEndian ? _io.readU4le() : _io.readU4be(); }

    public MagicType magic() { return magic; }
    public boolean isLittleEndian() { return littleEndian; }
    public boolean is64() { return is64; }
    public long cpuType() { return cpuType; }
    public long cpuSubtype() { return cpuSubtype; }
    public long fileType() { return fileType; }
    public long numLoadCommands() { return numLoadCommands; }
    public long sizeOfLoadCommands() { return sizeOfLoadCommands; }
    public long flags() { return flags; }
    public List<LoadCommand> loadCommands() { return loadCommands; }

    public static class LoadCommand extends KaitaiStruct {
        private final long rawType;
        private final LoadCommandType type;
        private final long size;
        private final byte[] rawBody;
        private final Object body;

        public LoadCommand(KaitaiStream _io, MachO _root) {
            super(_io);
            this._parent = _root;
            this.rawType = _root.u4();
            this.type = LoadCommandType.byId(rawType);
            this.size = _root.u4();
            this.rawBody = _io.readBytes(size - 8);
            if (type == LoadCommandType.LOAD_DYLIB || type == LoadCommandType.LOAD_WEAK_DYLIB ||
                    type == LoadCommandType.ID_DYLIB || type == LoadCommandType.REEXPORT_DYLIB ||
                    type == LoadCommandType.LAZY_LOAD_DYLIB || type == LoadCommandType.LOAD_UPWARD_DYLIB)
                this.body = new DylibCommand(new ByteBufferKaitaiStream(rawBody), this, _root.littleEndian);
            else
                this.body = rawBody;
        }

        public long rawType() { return rawType; }
        /** Null for a command type this parser doesn't name. */
        public LoadCommandType type() { return type; }
        public long size() { return size; }
        /** A {@link DylibCommand} for the dylib commands, else the raw bytes of the body. */
        public Object body() { return body; }
    }

    public static class DylibCommand extends KaitaiStruct {
        private final long nameOffset;
        private final long timestamp;
        private final long currentVersion;
        private final long compatibilityVersion;
        private final String name;

        public DylibCommand(KaitaiStream _io, LoadCommand _parent, boolean littleEndian) {
            super(_io);
            this._parent = _parent;
            this.nameOffset = littleEndian ? _io.readU4le() : _io.readU4be();
            this.timestamp = littleEndian ? _io.readU4le() : _io.readU4be();
            this.currentVersion = littleEndian ? _io.readU4le() : _io.readU4be();
            this.compatibilityVersion = littleEndian ? _io.readU4le() : _io.readU4be();
            // The offset counts from the start of the load command, whose 8 byte type and size precede this body.
            _io.seek(nameOffset - 8);
            this.name = new String(_io.readBytesTerm((byte) 0, false, true, false), StandardCharsets.UTF_8);
        }

        public long nameOffset() { return nameOffset; }
        public long timestamp() { return timestamp; }
        public long currentVersion() { return currentVersion; }
        public long compatibilityVersion() { return compatibilityVersion; }
        public String name() { return name; }
    }
}
