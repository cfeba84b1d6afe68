# back1.s: from map 2 back to map 1 (a tile script 2.s may set), arriving beside the teleport.
set MAP 1
call 97 u 400 400
call 61 "1.s"
end
