# go2.s: the teleport of map 1 (tiles 27..28, 27..28, code 107). Sends the hero to map 2: MAP 2,
# the entrance (bottom left of map 2), then 2.s (the play helper's) shows the caption, spawns
# map 2's objects and loads it. Its boss runs end.s when it falls.
call 44 "去竞技场吗？" [ "去" "不去" ] false
call 45 -> answer
if $answer != 0 goto stay
set ST 3
# Full health for the arena (code 131, 0 = full).
call 131 0
set MAP 2
call 97 u 40 340
call 61 "2.s"
end
label stay
call 100 u 2 16 false
end
