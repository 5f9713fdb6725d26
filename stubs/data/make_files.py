#!/usr/bin/env python3
"""Writes the firmware and image files of the web service stand-in's catalogue (stubs/data/files).

Stand-in data for the app's web service (for running/testing here): MC images in Intel HEX
(version at flash address 0), EEPROM JSON files, Nordic DFU style radio zips (version in the
init packet) and solid-colour PNGs. Run from stubs/data.
"""
import binascii, json, struct, zipfile, zlib

def hex_record(rtype, address, data):
    rec = bytes([len(data), address >> 8, address & 0xFF, rtype]) + bytes(data)
    return ':' + rec.hex().upper() + '%02X' % (-sum(rec) & 0xFF)

def mc_hex(name, version, segments):
    """segments: (upper 16 address bits, start, length); the first 04 record is the one the app skips."""
    lines, n, last = [], 0, None
    for upper, start, length in segments:
        if upper != last:
            lines.append(hex_record(4, 0, [upper >> 8, upper & 0xFF]))
            last = upper
        for a in range(start, start + length, 16):
            data = [(version * 31 + n // 16 + i * 5) & 0xFF for i in range(16)]
            if (upper, a) == (0, 0):  # the image's version at flash address 0, least significant byte first
                data[:2] = [version & 0xFF, version >> 8]
            lines.append(hex_record(0, a, data))
            n += 16
    lines.append(hex_record(1, 0, []))
    open('files/' + name, 'w', newline='\r\n').write('\n'.join(lines) + '\n')

def eeprom_json(name, version, blocks):
    out = [{'address': '0x%04X' % a, 'data': ['0x%02X' % ((version * 17 + a + i) & 0xFF) for i in range(n)]}
           for a, n in blocks]
    open('files/' + name, 'w').write(json.dumps(out, indent=1) + '\n')

def radio_zip(name, version):
    manifest = {'manifest': {'application': {'bin_file': 'radio.bin', 'dat_file': 'radio.dat'}}}
    firmware = bytes((version * 13 + i) & 0xFF for i in range(256))
    # Legacy init packet: device type, device revision, application version, one soft device (any), CRC-16
    init = struct.pack('<HHIHHH', 0xFFFF, 0xFFFF, version, 1, 0xFFFE, binascii.crc_hqx(firmware, 0xFFFF))
    with zipfile.ZipFile('files/' + name, 'w', zipfile.ZIP_DEFLATED) as z:
        for entry, data in [('manifest.json', json.dumps(manifest).encode()),
                            ('radio.bin', firmware), ('radio.dat', init)]:
            z.writestr(zipfile.ZipInfo(entry, (2020, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)

def png(name, rgb, size=48):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))
    open('files/' + name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
                                      + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

SIMPLE = [(0, 0x0000, 512), (0, 0x0800, 48)]   # 5 blocks, command 0x10, blocks 0x12
ABOVE_64K = [(0, 0x0000, 256), (1, 0x0000, 256)]  # 4 blocks, command 0x11, two blocks 0x13
mc_hex('simbike_hw2_mc_32.hex', 32, SIMPLE)
mc_hex('simbike_hw2_mc_30.hex', 30, SIMPLE)
mc_hex('simbike_hw3_mc_40.hex', 40, ABOVE_64K)
mc_hex('turno_hw4_mc_21.hex', 21, SIMPLE)
for n, v in [('simbike_hw2_radio_12', 12), ('simbike_hw2_radio_10', 10), ('simbike_hw3_radio_14', 14),
             ('turno_hw4_radio_7', 7), ('turno_hw5_radio_9', 9), ('turno_hw5_radio_8', 8)]:
    radio_zip(n + '.zip', v)
eeprom_json('simbike_eeprom_5.json', 5, [(0x0080, 8), (0x00A0, 20), (0x0180, 4)])
eeprom_json('simbike_eeprom_6.json', 6, [(0x0080, 8), (0x00A0, 12)])
eeprom_json('turno_eeprom_3.json', 3, [(0x0100, 10), (0x0200, 6)])
for n, c in [('simbike_road', (200, 40, 40)), ('simbike_pro', (40, 40, 200)), ('simbike_club', (120, 120, 120)),
             ('turno_smart', (40, 160, 60)), ('turno_lite', (230, 160, 20)), ('turno_pista', (140, 40, 160))]:
    png(n + '.png', c)
