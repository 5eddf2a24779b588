// User info (user/info.js): a page in a sub-folder
var appModule = weex.requireModule('AppModule')
module.exports = {
  methods: {
    back: function () { appModule.toBack({}) }
  }
}
