# win.s: the death script of the training soldier (entity 5, code 104 slot 0). The fallen one
# is the canvas's current sprite (code 139); code 54 lets it play its death.
call 139 -> fallen
call 54 $fallen
set ST 2
call 41 "/x_main"
# Experience and crystal notices (codes 50 and 48), each waits for its box.
call 50 100 true
call 48 200 true
# 镭射眼 joins: the hero switch (code 130) and '#' from now on (roleNum 2).
call 38 "镭射眼" "干得好！我是镭射眼，从现在起我和你一起行动。按#键可以换人。"
set roleNum 2
call 130 1
# His four skills (code 62, id = hero type * 4 + slot): keys 1, 3, 7 and 9.
call 62 4
call 62 5
call 62 6
call 62 7
call 38 "X教授" "去东南角的传送点，竞技场里有真正的对手。"
call 46 "竞技场" "从东南角的传送点去竞技场。"
# The teleport: the 2x2 tiles of the south-east corner (code 107: tile x, y, script) and an autosave (code 88).
call 107 27 27 "go2.s"
call 107 28 27 "go2.s"
call 107 27 28 "go2.s"
call 107 28 28 "go2.s"
call 88
call 52 "已自动存档"
end
