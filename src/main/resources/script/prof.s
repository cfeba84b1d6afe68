# prof.s: X教授's talk script (entity 1, set with code 104 slot 1 in start.s and 1.s).
# Before the training he offers it (a choice the script branches on); later he only talks.
if $ST == 1 goto fighting
if $ST >= 2 goto done
call 38 "X教授" "训练场在南边。那里来了一个士兵，你去把他打倒吧。"
call 44 "去训练场吗？" [ "出发" "再等等" ] false
call 45 -> answer
if $answer == 0 goto go
call 38 "X教授" "准备好了再来找我。"
end
label go
set ST 1
# The fight music (/x_fight.mid, code 41) and the soldier (203) at the bottom of the southern
# room; it runs win.s when it falls (code 104, slot 0).
call 41 "/x_fight"
call 96 5 203 u 96 416
call 104 5 "win.s" 0
# The camera pans to it (code 64, keeping the view to return to), the soldier walks in while the
# camera is on him (a scripted move, code 103: id dir speed distance), a second's wait (code 73),
# an info box (code 40) and the pan back (code 65).
call 64 96 400 8 true
call 103 5 u 2 32
call 73 1000
call 40 "训练场里出现了一个士兵！" 1500
call 65 8 false
call 46 "训练" "打倒训练场里的士兵。"
call 52 "训练开始！"
end
label fighting
call 38 "X教授" "士兵在南边的训练场，从墙右边的缺口过去。"
end
label done
call 38 "X教授" "去东南角的传送点吧，竞技场在等着你。"
end
