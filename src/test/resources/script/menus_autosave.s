# MenusTest: the autosave (code 88 writes slot "Auto").
call 88
end
