# go2.s: the teleport of map 1 (tiles 27..28, 27..28, code 107). Sends the hero to the arena, map
# 403: MAP 403, the entrance (bottom left), then 403.s, the arena's map script, shows the caption,
# spawns the arena's objects and loads it. Its boss runs end.s when it falls. The first arrival
# sets ST 403, under which the arena's recruits come.
call 44 "去竞技场吗？" [ "去" "不去" ] false
call 45 -> answer
if $answer != 0 goto stay
if $ST != 2 goto went
set ST 403
label went
# Full health for the arena (code 131, 0 = full).
call 131 0
set MAP 403
call 97 u 40 340
call 61 "403.s"
end
label stay
call 100 u 2 16 false
end
