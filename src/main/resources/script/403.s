# 403.s: map 403, the arena (320x384). Loading a save made on map 403 runs it; a story script sends
# the hero here with: set MAP 403, call 97 u 40 340 (the entrance, bottom left), call 61 "403.s", end.
# The hero keeps its position (a loaded save restores it).
set MAP 403
call 33 "竞技场"
# A soldier (士兵) just above the entrance, where the hero meets it.
call 96 1 203 d 40 280
# A gunner (枪手) on the right; it fires three shots at a time.
call 96 2 206 l 270 300
# The gate: five door leaves across row 8 (pixels 144..303, y 128), beside the wall on its left.
call 96 5 13 d 144 128
call 96 6 13 d 176 128
call 96 7 13 d 208 128
call 96 8 13 d 240 128
call 96 9 13 d 272 128
# The switch (entity 4) in the lower half; stepping on it toggles it and runs sw2.s.
call 96 4 14 d 40 200
call 104 4 "sw2.s" 0
# While ST is 403 (go2.s sets it on the first arrival), three recruits (新兵, template 208): the
# game counts their falls on map 403 and runs 403fover.s at the third (GameCanvas.handleEvent).
if $ST != 403 goto norecruits
call 96 11 208 l 250 160
call 96 12 208 l 290 200
call 96 13 208 l 250 240
label norecruits
# The boss (剑齿虎) behind the gate, a heavy soldier (重甲兵) beside it. The boss's fall runs
# end.s (the story's end, code 104 slot 0).
call 96 3 204 d 150 60
call 104 3 "end.s" 0
call 96 10 205 d 250 60
call 34
# The bottom left corner tile leads back to map 1 (back1.s).
call 107 1 22 "back1.s"
end
