# Map 90 (MenusTest's scene), run when a game saved there is loaded: the hero keeps his saved place.
call 33 "测试"
call 35 1
call 96 60 14 d 140 160
call 96 61 10 r 72 160
call 104 61 shop.s 1
call 34
end
