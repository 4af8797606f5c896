# A stand-in for the MSIX install stub (launchers/windows/amd64/MSIXInstallStub.exe): it does nothing when run. It holds
# only what the build edits (MSIXStub.kt): the two tokens below, each followed by the zeros their values are written
# over, and the two PNG resources of stub.rc. build.sh makes the EXE from these sources.
    .text
    .globl start
start:
    xor %eax, %eax
    ret

    .data
    .ascii "APPINSTALLER_URI"
    .zero 1024
    .ascii "LAUNCH_URI"
    .zero 2048
