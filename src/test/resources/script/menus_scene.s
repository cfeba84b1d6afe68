# Test scene for MenusTest: map 90 (map 1's layout opened as a page), the hero at (100, 160)
# facing right, a switch (object 60) to his right, the merchant (object 61, talk script shop.s)
# to his left. 90.s builds the same scene when a game saved here is loaded.
set MAP 90
set level 1
set menusMark 7
call 33 "测试"
call 35 1
call 97 r 100 160
call 96 60 14 d 140 160
call 96 61 10 r 72 160
call 104 61 shop.s 1
call 34
end
