# ScriptTest: an unknown function code ends the script.
set beforeError 1
call 999 1
set afterError 1
