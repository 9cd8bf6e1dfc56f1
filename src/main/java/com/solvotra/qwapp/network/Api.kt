/*
 * Fifty-nine request identifiers, as many as ApiService has methods and in the same order, from
 * Token beside getToken to PayCourse beside buyCourse.
 */
package com.solvotra.qwapp.network

enum class Api {
    Token, Sign, SignInfo, SignTask, Home, Home0, AdsWithId, Search, CategoryHome, CategoryForId, CategoryForFilter,
    CategoryForGoods, GoodsDetail, AddCart, CartList, CheckCart, ModifyCartNum, DelCart, PreConfirmOrder, ConfirmOrder,
    OrderBought, OrderRePay, UserHome, GetCoupon, GoodsCollect, GoodsCollectBatch, CollectList, CommentList,
    CouponForType, OrderList, AddAddress, AddressList, AddressDetail, UpdateAddress, DelAddress, LoginForPhone,
    LoginForAccount, SendSMSCode, DelAccount, Logout, VerifyCode, FeedBack, BindPhone, UserInfo, Protocol,
    UpdateUserInfo, CouponDetail, ActiveDetail, OrderDetail, OrderTake, Logistics, OrderComment, ActiveCenter,
    ActiveCenterGetCoupon, LoginForThree, AccessToken, UploadFile, Pay, PayCourse
}
