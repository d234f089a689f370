#!/usr/bin/env python3
"""Stand-in for the dispense boards (VM-card RS232 board and TTL vending board) - NOT real hardware.

Opens a pseudo-terminal pair, prints the app-side device as the first stdout line "PTY <path>" and then
answers, on that one line, only the frames it is sent (nothing unsolicited):
  - VM-card A9 dispense  FF 0F addr A9 Yn Xn sw qty wait drop grating limit CRC16 FE  (CRC-16/MODBUS over
    every byte from FF, low byte first) -> the 19-byte A9 status reply VirtualMcu builds: request bytes
    2..11 echoed, switch count = drop count = qty, current 0x02, status A1, CRC16, FE (parser: Success,
    same row/col).
  - TTL dispense  0D 24 28 00 func addr channel trigger drop order[14] reserved[14] XOR 0D 0A  (func 60/90/50,
    XOR over bytes 2..36) -> the F0 acknowledgement (0D 24 28 00 F0 func order[14] zeros XOR 0D 0A), then
    0.1 s later the 0x60 result (0D 24 28 00 60 addr channel 01 drop order[14] zeros XOR 0D 0A) with motor
    0x01 (turned) and drop 0x01 (dropped), or 0x00 (detection off) when the request's drop time is 0.
Frames with a bad CRC/XOR or other function codes get no answer.

Usage: python3 stubs/board/board.py [LINK]   (LINK: optional symlink made to the app-side device)
"""
import os
import select
import sys
import time
import tty


def crc16_modbus(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return x


def ttl_frame(core):
    """40-byte TTL frame around a 33-byte core, as TtlVendingCommand builds it."""
    body = bytes([40, 0]) + core
    return b"\x0d\x24" + body + bytes([xor(body)]) + b"\x0d\x0a"


def vm_reply(req):
    qty = max(req[7], 1)
    body = bytes([0xFF, 0x13]) + req[2:12] + bytes([qty, qty, 0x02, 0xA1])
    return [body + crc16_modbus(body) + b"\xfe"]


def ttl_replies(req):
    func, addr, channel, drop_sec, order = req[4], req[5], req[6], req[8], req[9:23]
    ack = ttl_frame(bytes([0xF0, func]) + order + bytes(17))
    result = ttl_frame(bytes([0x60, addr, channel, 0x01, 0x01 if drop_sec else 0x00]) + order + bytes(14))
    return [ack, result]


def take_frame(buf):
    """Returns (bytes consumed, replies); consumed 0 means wait for more bytes."""
    if buf[0] == 0xFF:
        if len(buf) < 2:
            return 0, []
        n = buf[1]
        if n < 6:
            return 1, []
        if len(buf) < n:
            return 0, []
        f = bytes(buf[:n])
        ok = f[-1] == 0xFE and crc16_modbus(f[:-3]) == f[-3:-1]
        return (n, vm_reply(f)) if ok and n == 15 and f[3] == 0xA9 else (1, [])
    if buf[0] == 0x0D:
        if len(buf) < 4:
            return (0, []) if buf[1:2] in (b"", b"\x24") else (1, [])
        if buf[1] != 0x24:
            return 1, []
        n = buf[2] | buf[3] << 8
        if n != 40:
            return 1, []
        if len(buf) < n:
            return 0, []
        f = bytes(buf[:n])
        ok = f[37] == xor(f[2:37]) and f[38:40] == b"\x0d\x0a"
        return (n, ttl_replies(f)) if ok and f[4] in (0x60, 0x90, 0x50) else (1, [])
    return 1, []


def log(direction, data):
    print(f"{direction} {data.hex(' ').upper()}", flush=True)


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    # The board keeps its own slave fd open, so the app can close and reopen the device freely.
    path = os.ttyname(slave)
    if len(sys.argv) > 1:
        if os.path.lexists(sys.argv[1]):
            os.remove(sys.argv[1])
        os.symlink(path, sys.argv[1])
    print(f"PTY {path}", flush=True)
    buf = bytearray()
    while True:
        ready, _, _ = select.select([master], [], [], 1.0)
        if not ready:
            buf.clear()  # a partial frame left for a second is dropped
            continue
        data = os.read(master, 4096)
        log("RX", data)
        buf += data
        while buf:
            used, replies = take_frame(buf)
            if used == 0:
                break
            del buf[:used]
            for i, reply in enumerate(replies):
                if i:
                    time.sleep(0.1)
                os.write(master, reply)
                log("TX", reply)


if __name__ == "__main__":
    main()
