# ScriptTest: a variable, each kind of argument, a dialog and a choice.
set count 1
add count 2
if $count != 3 goto bad
# int arguments and a return value: a random number in [7, 8)
call 37 7 8 -> roll
# string arguments: the quest title and text
call 46 "Quest title" text
# a boolean argument: hides the HUD
call 53 true
# the dialog waits until the reader closes it
call 38 Tester "Hello there."
set afterDialog 1
# a list argument: the choice menu, then its answer
call 44 "Which one?" [ "first" "second" "third" ] false
call 45 -> answer
if $answer == 1 goto second
set picked 100
end
label second
set picked 200
# a choice with no entries
call 44 "None?" [ ] false
call 45 -> none
end
label bad
set picked -1
