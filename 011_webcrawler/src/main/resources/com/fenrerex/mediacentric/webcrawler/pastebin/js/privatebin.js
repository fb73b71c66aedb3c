// Script PrivatebinProcessor evaluates (Nashorn engine) before it reads each PrivateBin paste: it
// calls yourFunction with one text argument and uses no result; the function answers its argument.
function yourFunction(param) {
  return param;
}
