# The arena for the play tests: the quest labels set, hero 0 at full hp, the four skills of
# each hero type learned, '#' cycling all three (roleNum 3), two items in the bag, then map 403
# (403.s) with the hero at the entrance.
set level 1
set roleNum 3
call 46 "竞技场" "打败剑齿虎。"
call 130 0
call 131 0
call 130 1
call 62 4
call 62 5
call 62 6
call 62 7
call 130 2
call 62 8
call 62 9
call 62 10
call 62 11
call 130 0
call 62 0
call 62 1
call 62 2
call 62 3
call 49 0
call 49 4
call 97 u 40 340
set MAP 403
call 61 "403.s"
end
