// Detail (detail.js): a second page, opened from the home page
var appModule = weex.requireModule('AppModule')
module.exports = {
  methods: {
    back: function () { appModule.toBack({ toBackPage: 'index.js', onlyRefreshData: 'true', param: { from: 'detail' } }) }
  }
}
