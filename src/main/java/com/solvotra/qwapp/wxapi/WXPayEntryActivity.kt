package com.solvotra.qwapp.wxapi

import com.solvotra.qwapp.base.WXPayEntryBaseActivity

/** WeChat answers a payment here: <package>.wxapi.WXPayEntryActivity. */
class WXPayEntryActivity : WXPayEntryBaseActivity()
