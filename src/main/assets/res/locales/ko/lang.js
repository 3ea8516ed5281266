var LANG = {"lang": "ko"};
