# 403fover.s: run by the game (GameCanvas.handleEvent) when the third recruit (template 208) falls
# on map 403 while ST is 403 (see 403.s). 暴风女 joins with her four skills; '#' now cycles three heroes.
set ST 3
# Full health for the boss behind the gate (code 131, 0 = full).
call 131 0
call 50 100 true
call 38 "暴风女" "新兵都倒下了！我是暴风女，我也加入你们。按#键换人。"
set roleNum 3
call 130 2
call 62 8
call 62 9
call 62 10
call 62 11
call 46 "竞技场" "打开大门，打败剑齿虎。"
end
