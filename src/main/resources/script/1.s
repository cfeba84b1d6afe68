# 1.s: map 1, run when a game saved on map 1 is loaded (the hero keeps its saved place).
# It sets the map up again for the story's stage ST (see start.s).
set MAP 1
call 33 "学院"
call 96 1 11 d 120 112
call 104 1 "prof.s" 1
call 96 2 10 r 40 176
call 104 2 "shop.s" 1
# In the training (ST 1) its soldier comes back.
if $ST != 1 goto nofight
call 96 5 203 u 96 384
call 104 5 "win.s" 0
label nofight
call 34
if $ST < 2 goto notwon
call 107 27 27 "go2.s"
call 107 28 27 "go2.s"
call 107 27 28 "go2.s"
call 107 28 28 "go2.s"
label notwon
end
