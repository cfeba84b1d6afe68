# shop.s: the talk script of the merchant (商人, template 10). The story sets it on the merchant
# with "call 104 <id> shop.s 1". Code 58 opens the shop's list (buying needs the item's level and
# the crystals), code 59 the bag (selling pays half the price); R leaves the list.
call 44 "商人：要看看我的货吗？" [ "购买" "出售" "离开" ] false
call 45 -> shopChoice
if $shopChoice == 0 goto buy
if $shopChoice == 1 goto sell
end
label buy
call 58
end
label sell
call 59
end
