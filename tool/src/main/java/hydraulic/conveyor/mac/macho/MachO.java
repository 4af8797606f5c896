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

        private static final Map<Long, LoadCommandType> byId = new HashMap<>();
        static { for (LoadCommandType t : values()) byId.put(t.id, t); }

        /** Returns null for a command type this parser doesn't name. */
        public static LoadCommandType byId(long id) { return byId.get(id); }
    }

    private final boolean littleEndian;
    private final List<LoadCommand> loadCommands;

    public MachO(KaitaiStream _io) {
        super(_io);
        // 0xFEEDFACE (32 bit) or 0xFEEDFACF (64 bit), byte-swapped in a little-endian file.
        long magic = _io.readU4be();
        this.littleEndian = magic == 0xCEFAEDFEL || magic == 0xCFFAEDFEL;
        // Both byte orders are checked, so is64 is right for big- and little-endian files.
        boolean is64 = magic == 0xCFFAEDFEL || magic == 0xFEEDFACFL;
        if (!littleEndian && magic != 0xFEEDFACEL && magic != 0xFEEDFACFL)
            throw new KaitaiStream.ValidationNotEqualError(0xFEEDFACFL, magic, _io, "/seq/0");
        _io.readBytes(12);  // CPU type and subtype, file type
        long numLoadCommands = u4();
        _io.readBytes(is64 ? 12 : 8);  // size of the load commands, flags, and a reserved word in 64 bit files
        this.loadCommands = new ArrayList<>();
        for (long i = 0; i < numLoadCommands; i++)
            loadCommands.add(new LoadCommand(_io, this));
    }

    /**
     * Every header and command word after the magic goes through this, so the byte order taken
     * from the magic applies throughout.
     */
    private long u4() { return littleEndian ? _io.readU4le() : _io.readU4be(); }

    public List<LoadCommand> loadCommands() { return loadCommands; }

    public static class LoadCommand extends KaitaiStruct {
        private final LoadCommandType type;
        private final Object body;

        public LoadCommand(KaitaiStream _io, MachO _root) {
            super(_io);
            this._parent = _root;
            // The type is null for ids not in the enum, but the body is still read by its size so
            // parsing stays in step with the next command.
            this.type = LoadCommandType.byId(_root.u4());
            // cmdsize includes the 8 bytes of type and size already read, hence the subtraction.
            // It must therefore be at least 8.
            byte[] rawBody = _io.readBytes(_root.u4() - 8);
            if (type == LoadCommandType.LOAD_DYLIB || type == LoadCommandType.LOAD_WEAK_DYLIB ||
                    type == LoadCommandType.ID_DYLIB || type == LoadCommandType.REEXPORT_DYLIB ||
                    type == LoadCommandType.LAZY_LOAD_DYLIB || type == LoadCommandType.LOAD_UPWARD_DYLIB)
                this.body = new DylibCommand(new ByteBufferKaitaiStream(rawBody), this, _root.littleEndian);
            else
                this.body = rawBody;
        }

        /** Null for a command type this parser doesn't name. */
        public LoadCommandType type() { return type; }
        /** A {@link DylibCommand} for the dylib commands, else the raw bytes of the body. */
        public Object body() { return body; }
    }

    public static class DylibCommand extends KaitaiStruct {
        private final String name;

        public DylibCommand(KaitaiStream _io, LoadCommand _parent, boolean littleEndian) {
            super(_io);
            this._parent = _parent;
            long nameOffset = littleEndian ? _io.readU4le() : _io.readU4be();
            // The offset counts from the start of the load command, whose 8 byte type and size precede this body.
            _io.seek(nameOffset - 8);
            // Reads up to the terminating NUL and drops it. A name without a NUL runs to the end
            // of the body.
            this.name = new String(_io.readBytesTerm((byte) 0, false, true, false), StandardCharsets.UTF_8);
        }

        public String name() { return name; }
    }
}
