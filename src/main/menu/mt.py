# Menu script /mt and banner data /mi (formats: MenuScreen.loadScript and loadBanner).
# Run by hand after editing the listing: python3 src/main/menu/mt.py  (from the project root);
# it rewrites src/main/resources/mt and src/main/resources/mi. Texts 400+ are in /gt.
import struct

# "page <id> <layout>" starts a page; a row is its type then fields 3.. (ints, 0x.. allowed).
# Softkeys: "1 cmd icon arg" left, "2 cmd icon arg" right. 0x4000|p opens page p.
LISTING = """
page 0 1                 # main menu
201 400 0x4002 0 0       # Play -> players (2)
201 401 0x4001 0 0       # Free dice -> 1
201 402 0x4013 0 0       # Options -> 19
201 403 0x4014 0 0       # Records -> 20
201 404 0x402F 0 0       # Help -> 47
201 405 0x4027 0 0       # About -> 39
201 406 4100 0 0         # Exit
page 1 1                 # free dice intro
101 442 17 0
201 206 24 0 0           # Choose dice -> 10
page 2 1                 # player types
102 411 17
201 410 14 0 0           # Continue (save, -> 6)
205 0
205 1
205 2
205 3
page 6 1                 # player names; 206 rows at indices 2..5
102 412 17
201 410 15 0 0           # Continue (save, -> 8)
206 0
206 1
206 2
206 3
page 7 1                 # name editor
102 413 17
101 414 17 0
207
1 16 0 0                 # left key: OK
page 8 1                 # game choice
102 415 17
201 222 23 1 0
201 219 23 2 0
201 217 23 3 0
201 218 23 4 0
page 9 1                 # dice per player: modes 1, 3 drop the last row, mode 4 the first
102 424 17
201 425 17 2 0
201 426 17 3 0
201 427 17 4 0
201 428 17 5 0
page 10 1                # free dice counters (code adds heading 342)
201 443 6 0 0            # Roll the dice
208 444 4 6 0
208 445 6 6 2
208 446 8 6 0
208 447 10 6 0
208 448 12 6 0
208 449 20 6 0
208 450 30 6 0
208 451 100 6 0
2 4101 2 0               # back, also when opened from the pause menu
page 11 1                # mode 1 target
102 416 17
201 417 18 3 0
201 418 18 5 0
201 419 18 10 0
page 12 1                # mode 4 target
102 416 17
201 419 18 10 0
201 420 18 20 0
201 421 18 30 0
page 13 1                # mode 3 target
102 416 17
201 421 18 30 0
201 422 18 50 0
201 423 18 100 0
page 14 1                # mode 3 exact finish
101 441 17 0
201 408 21 0 0
201 409 22 0 0
page 15 1                # mode 3 bust face (0-5, 6 random)
102 433 17
201 434 20 0 0
201 435 20 1 0
201 436 20 2 0
201 437 20 3 0
201 438 20 4 0
201 439 20 5 0
201 440 20 6 0
page 16 1                # mode 2 starting chips
102 429 17
201 430 19 20 0
201 431 19 40 0
201 432 19 80 0
page 17 3                # pause menu (free play inserts Choose dice at index 2)
201 410 3 0 0            # Continue
201 402 0x4013 0 0       # Options
201 460 10 0 0           # Play again
201 404 0x402F 0 0       # Help
201 461 12 0 0           # Main menu -> confirm (40)
2 4101 2 0
page 18 1                # sound question
101 407 17 0
201 408 31 0 0
201 409 32 0 0
page 19 1                # options
102 452 17
204 0 100 0 4 10 0       # music volume
102 453 17
204 0 100 0 5 10 0       # effects volume
102 454 17
204 1 10 0 11 1 0        # shake strength
102 455 17
203 456 1 8 0
203 457 1 9 0
203 458 1 10 0
1 4098 0 0
2 4099 2 0
page 20 2                # records (code adds the sections)
101 403 17 3
1 13 2 0                 # reset
page 39 1                # about (code adds the version)
101 459 17 0
201 470 11 0 0           # banner link 0
page 40 3                # leave the game?
101 462 17 0
201 408 8 0 0
201 409 3 0 0
2 4101 2 0
page 41 3                # game over
102 463 17
201 460 10 0 0
201 403 0x4014 0 0
201 461 8 0 0
page 42 3
102 463 17
201 460 10 0 0
201 403 0x4014 0 0
201 461 8 0 0
page 47 2                # help
102 464 17
103 35 20 6
103 15 20 2
103 36 20 5
103 12 20 3
103 13 20 4
103 8 20 7
103 1 20 8
103 6 20 1
102 3 17
103 40 20 14
103 41 20 15
103 42 20 16
103 43 20 17
103 44 20 18
103 45 20 19
103 46 20 20
103 47 20 21
103 48 20 22
102 222 17
101 465 20 0
102 219 17
101 466 20 0
102 217 17
101 467 20 0
102 218 17
101 468 20 0
102 401 17
101 469 20 0
"""

def s(t):
    b = t.encode()
    return struct.pack(">h", len(b)) + b

pages = {}
for line in LISTING.splitlines():
    w = line.split("#")[0].split()
    if w and w[0] == "page":
        rows = pages[int(w[1])] = [int(w[2])]
    elif w:
        rows.append([int(x, 0) for x in w])
out = bytes([max(pages) + 1])
for p in range(max(pages) + 1):
    rows = pages.get(p, [1])
    out += bytes([rows[0], len(rows) - 1])
    for r in rows[1:]:
        out += bytes([len(r) + 2, r[0]]) + b"".join(struct.pack(">i", v) for v in r[1:])
open("src/main/resources/mt", "wb").write(out)

# /mi: banner label text 244, mode 2, games (name, link, description), links (text id, url), 6 colours
games = [("Dice Tower", "http://example.com/game1", "Stack the dice as high as you can."),
         ("Card Castle", "http://example.com/game2", "Build a castle of cards before the wind blows.")]
mi = s("244") + b"2" + bytes([len(games)]) + b"".join(s(n) + s(l) + s(d) for n, l, d in games)
mi += bytes([1]) + s("470") + s("http://example.com/")
mi += struct.pack(">6i", 0x000000, 0xFFFFFF, 0x000000, 0, 0, 0)
open("src/main/resources/mi", "wb").write(mi)
