/*
 * Declares the shop server's HTTP calls for Retrofit. Each returns an RxJava Observable of
 * JSONResult around the response type. GET calls pass parameters through @QueryMap or a {id} path
 * segment. POST calls mostly send one String body, with an id in the path where needed, and some
 * send nothing. A Void data type marks calls whose answer carries no payload to read.
 */
package com.solvotra.qwapp.network

import com.solvotra.qwapp.entity.ActiveDetailEntity
import com.solvotra.qwapp.entity.AddressEntity
import com.solvotra.qwapp.entity.CarNumEntity
import com.solvotra.qwapp.entity.CarTotalEntity
import com.solvotra.qwapp.entity.CategoryEntity
import com.solvotra.qwapp.entity.CategoryHomeEntity
import com.solvotra.qwapp.entity.CollectEntity
import com.solvotra.qwapp.entity.CollectListEntity
import com.solvotra.qwapp.entity.CommentListEntity
import com.solvotra.qwapp.entity.CouponDetailEntity
import com.solvotra.qwapp.entity.CouponListEntity
import com.solvotra.qwapp.entity.CreateOrderEntity
import com.solvotra.qwapp.entity.GoodsCategoryEntity
import com.solvotra.qwapp.entity.GoodsCategoryFilterEntity
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.solvotra.qwapp.entity.GoodsListEntity
import com.solvotra.qwapp.entity.HomeEntity
import com.solvotra.qwapp.entity.HomeEntity0
import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.LoginEntity
import com.solvotra.qwapp.entity.LogisticsEntity
import com.solvotra.qwapp.entity.OrderDetailEntity
import com.solvotra.qwapp.entity.OrderListEntity
import com.solvotra.qwapp.entity.PayEntity
import com.solvotra.qwapp.entity.PreConfirmOrderEntity
import com.solvotra.qwapp.entity.ShoppingCarEntity
import com.solvotra.qwapp.entity.SignEntity
import com.solvotra.qwapp.entity.SignInfoEntity
import com.solvotra.qwapp.entity.SignTaskEntity
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.entity.UserHomeEntity
import com.solvotra.qwapp.entity.UserInfoEntity
import com.solvotra.qwapp.entity.WeiXinEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import rx.Observable

/**
 * Shop server API: paths are api/<method>[/{id}], query maps for params, a JSON object string for bodies.
 */
interface ApiService {
    @GET("api/token/get")
    fun getToken(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<TokenEntity>>

    /**
     * POST without a body: the request itself is the action.
     */
    @POST("api/sign")
    fun sign(): Observable<JSONResult<SignEntity>>

    @GET("api/userSign")
    fun userSign(): Observable<JSONResult<SignInfoEntity>>

    @GET("api/userPointTask")
    fun userPointTask(): Observable<JSONResult<SignTaskEntity>>

    @GET("api/getHome")
    fun getHome(): Observable<JSONResult<HomeEntity>>

    @GET("api/getHome0")
    fun getHome0(): Observable<JSONResult<HomeEntity0>>

    /**
     * {id} is filled from the argument and URL-encoded by Retrofit, since encoded is not set; the
     * answer is a bare list of links.
     */
    @GET("api/getADsForId/{id}")
    fun getADsForId(@Path("id") id: String): Observable<JSONResult<List<Link>>>

    /**
     * Combines a path id with extra query parameters, as do getCategoryForFilter and
     * getCategoryForGoods.
     */
    @GET("api/search/{id}")
    fun search(@Path("id") id: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<GoodsListEntity>>

    /**
     * Same type that Constant.tabCache holds.
     */
    @GET("api/getCategory/{id}")
    fun getCategory(@Path("id") id: String): Observable<JSONResult<CategoryHomeEntity>>

    @GET("api/getCategoryForId/{id}")
    fun getCategoryForId(@Path("id") id: String): Observable<JSONResult<CategoryEntity>>

    @GET("api/getCategoryForFilter/{id}")
    fun getCategoryForFilter(@Path("id") id: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<GoodsCategoryFilterEntity>>

    @GET("api/getCategoryForGoods/{id}")
    fun getCategoryForGoods(@Path("id") id: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<GoodsCategoryEntity>>

    @GET("api/getGoodsDetail/{id}")
    fun getGoodsDetail(@Path("id") id: String): Observable<JSONResult<GoodsDetailEntity>>

    /**
     * The body string goes to the configured converter as given; the answer is the new cart count.
     */
    @POST("api/addCart")
    fun addCart(@Body body: String): Observable<JSONResult<CarNumEntity>>

    @GET("api/getCarts")
    fun getCarts(): Observable<JSONResult<ShoppingCarEntity>>

    /**
     * cartCheck, cartModify and cartDel all answer with the recomputed CarTotalEntity totals.
     */
    @POST("api/cartCheck")
    fun cartCheck(@Body body: String): Observable<JSONResult<CarTotalEntity>>

    @POST("api/cartModify")
    fun cartModify(@Body body: String): Observable<JSONResult<CarTotalEntity>>

    @POST("api/cartDel")
    fun cartDel(@Body body: String): Observable<JSONResult<CarTotalEntity>>

    /**
     * Order preview fetched with query parameters before confirmOrder.
     */
    @GET("api/getConfirmOrder")
    fun getConfirmOrder(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<PreConfirmOrderEntity>>

    /**
     * Creates the order; the answer holds the pay id and the Alipay or WeChat payment data.
     */
    @POST("api/confirmOrder")
    fun confirmOrder(@Body body: String): Observable<JSONResult<CreateOrderEntity>>

    @GET("api/getOrderBought/{id}")
    fun getOrderBought(@Path("id") id: String): Observable<JSONResult<PayEntity>>

    /**
     * Starts paying an existing order and answers with the same CreateOrderEntity as confirmOrder.
     */
    @POST("api/orderRePay")
    fun orderRePay(@Body body: String): Observable<JSONResult<CreateOrderEntity>>

    @GET("api/getUser")
    fun getUser(): Observable<JSONResult<UserHomeEntity>>

    /**
     * Void data type: only the outcome of the call matters.
     */
    @POST("api/getBonus")
    fun getBonus(@Body body: String): Observable<JSONResult<Void>>

    /**
     * A GET that answers with CollectEntity, whose status gives the goods' collection state
     * afterwards.
     */
    @GET("api/goodsCollect")
    fun goodsCollect(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<CollectEntity>>

    @POST("api/goodsCollectBatch")
    fun goodsCollectBatch(@Body body: String): Observable<JSONResult<Void>>

    @GET("api/collectList")
    fun collectList(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<CollectListEntity>>

    @GET("api/commentList")
    fun commentList(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<CommentListEntity>>

    /**
     * The path id selects the coupon type; the answer is a plain list.
     */
    @GET("api/bonusForType/{id}")
    fun bonusForType(@Path("id") id: String): Observable<JSONResult<List<CouponListEntity>>>

    @GET("api/orderList")
    fun orderList(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<OrderListEntity>>

    @POST("api/addAddress")
    fun addAddress(@Body body: String): Observable<JSONResult<AddressEntity>>

    /**
     * No parameters; the full address list.
     */
    @GET("api/addressList")
    fun addressList(): Observable<JSONResult<List<AddressEntity>>>

    @GET("api/getAddressForId/{id}")
    fun getAddressForId(@Path("id") id: String): Observable<JSONResult<AddressEntity>>

    @POST("api/updateAddress")
    fun updateAddress(@Body body: String): Observable<JSONResult<AddressEntity>>

    /**
     * POST with the id only in the path and no body.
     */
    @POST("api/delAddress/{id}")
    fun delAddress(@Path("id") id: String): Observable<JSONResult<Void>>

    /**
     * Every login variant answers with LoginEntity.
     */
    @POST("api/login")
    fun login(@Body body: String): Observable<JSONResult<LoginEntity>>

    @POST("api/loginForAccount")
    fun loginForAccount(@Body body: String): Observable<JSONResult<LoginEntity>>

    @POST("api/sendSms")
    fun sendSms(@Body body: String): Observable<JSONResult<Void>>

    @POST("api/delAccount")
    fun delAccount(): Observable<JSONResult<Void>>

    @POST("api/logout")
    fun logout(): Observable<JSONResult<Void>>

    @POST("api/verifyCode")
    fun verifyCode(@Body body: String): Observable<JSONResult<Void>>

    /**
     * Both a path id and a body string.
     */
    @POST("api/feedBack/{id}")
    fun feedBack(@Path("id") id: String, @Body body: String): Observable<JSONResult<Void>>

    @POST("api/bindPhone")
    fun bindPhone(@Body body: String): Observable<JSONResult<Void>>

    @GET("api/getUserInfo")
    fun getUserInfo(): Observable<JSONResult<UserInfoEntity>>

    /**
     * Typed as Any, so the converter alone decides the shape of the data; getActiveHome is the
     * same.
     */
    @GET("api/getProtocol/{id}")
    fun getProtocol(@Path("id") id: String): Observable<JSONResult<Any>>

    @POST("api/updateUserInfo")
    fun updateUserInfo(@Body body: String): Observable<JSONResult<Void>>

    @POST("api/boundDetail/{id}")
    fun boundDetail(@Path("id") id: String, @Body body: String): Observable<JSONResult<CouponDetailEntity>>

    @POST("api/activeDetail/{id}")
    fun activeDetail(@Path("id") id: String, @Body body: String): Observable<JSONResult<ActiveDetailEntity>>

    @GET("api/getOrderDetail/{id}")
    fun getOrderDetail(@Path("id") id: String): Observable<JSONResult<OrderDetailEntity>>

    /**
     * POST without a body: the path id alone names the order.
     */
    @POST("api/takeOrder/{id}")
    fun takeOrder(@Path("id") id: String): Observable<JSONResult<Void>>

    /**
     * A list of logistics entries for one order.
     */
    @GET("api/getLogistics/{id}")
    fun getLogistics(@Path("id") id: String): Observable<JSONResult<List<LogisticsEntity>>>

    @POST("api/orderComment/{id}")
    fun orderComment(@Path("id") id: String, @Body body: String): Observable<JSONResult<Void>>

    @GET("api/getActiveHome/{id}")
    fun getActiveHome(@Path("id") id: String): Observable<JSONResult<Any>>

    @POST("api/activeCenterGetBound")
    fun activeCenterGetBound(@Body body: String): Observable<JSONResult<Void>>

    @POST("api/loginForThree")
    fun loginForThree(@Body body: String): Observable<JSONResult<LoginEntity>>

    /**
     * Answers with WeiXinEntity's access_token and openid.
     */
    @GET("api/accessToken")
    fun accessToken(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONResult<WeiXinEntity>>

    @Multipart
    @POST("api/uploadFile")
    fun uploadFile(@PartMap parts: HashMap<String, RequestBody>): Observable<JSONResult<Any>>

    /**
     * putVip and buyCourse both answer with PayEntity, like getOrderBought.
     */
    @POST("api/putVip/{id}")
    fun putVip(@Path("id") id: String, @Body body: String): Observable<JSONResult<PayEntity>>

    /**
     * Two path segments, {id} and {zid}, each filled from its own argument.
     */
    @POST("api/buyCourse/{id}/{zid}")
    fun buyCourse(@Path("id") id: String, @Path("zid") zid: String, @Body body: String): Observable<JSONResult<PayEntity>>
}
