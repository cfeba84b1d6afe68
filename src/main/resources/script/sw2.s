# sw2.s: the switch of the arena, map 403 (entity 4). On (action 1) opens the gate's five door leaves
# (entities 5..9, code 128); off closes them (code 129). The game keeps both per map.
call 135 4 -> sw
if $sw == 0 goto close
call 128 5
call 128 6
call 128 7
call 128 8
call 128 9
call 52 "大门打开了。"
end
label close
call 129 5
call 129 6
call 129 7
call 129 8
call 129 9
call 52 "大门关上了。"
end
