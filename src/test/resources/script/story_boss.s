# story_boss.s (StoryTest): the arena's boss as 403.s gives it, beside the hero on the current map,
# with end.s as its death script.
call 96 9 204 d 200 160
call 104 9 "end.s" 0
end
