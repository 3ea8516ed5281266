var LANG = {};
