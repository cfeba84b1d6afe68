# MapTest: the tile script of map 1's tile (9, 10); the test waits for maptile to be 1.
set maptile 1
end
