# back1.s: from the arena (map 403) back to map 1 (a tile script 403.s sets), arriving beside the teleport.
set MAP 1
call 97 u 400 400
call 61 "1.s"
end
