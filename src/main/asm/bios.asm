; /bios.rom: the ROM image loaded at E0000h (layout in the README). Filled in by the next commits.
times 0x6CD6 db 0
