// Home (index.js): the main page the launcher opens
// A page bundle served by the stand-in server; the stand-in engine runs no JavaScript and shows the first line.
var appModule = weex.requireModule('AppModule')
module.exports = {
  methods: {
    openDetail: function () { appModule.openPage('detail.js', { id: '1' }) },
    openUser: function () { appModule.openPage('user/info.js', {}) }
  }
}
