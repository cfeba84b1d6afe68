# end.s: the story's end. The death script of the arena's boss (剑齿虎, set by 403.s with code 104
# slot 0): its last words, its death (code 54), then the end screen (code 71, state 127).
call 139 -> fallen
call 38 "剑齿虎" "可恶……万磁王不会放过你们的……"
call 54 $fallen
set ST 4
call 41 "/x_main"
call 71 "剑齿虎倒下了，学院恢复了平静。然而万磁王的阴谋才刚刚开始，X战警的战斗还将继续……"
end
