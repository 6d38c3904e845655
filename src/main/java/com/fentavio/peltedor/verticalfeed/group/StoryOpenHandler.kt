/*
 * Routes a story's call-to-action to the group view. A Products type opens the product list. A Url
 * type, a missing CTA layer or a missing type opens the URL.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.CtaType
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem

internal class StoryOpenHandler(private val view: VerticalFeedGroupView) : Function3<StoryData, String?, List<STRProductItem>?, Unit> {
  override fun invoke(p1: StoryData, p2: String?, p3: List<STRProductItem>?) {
    when(p1.ctaLayer?.ctaType) {
      CtaType.Products -> view.openProducts(p1, p3)
      CtaType.Url -> view.openUrl(p1, p2, p3)
      null -> view.openUrl(p1, p2, p3)
      else -> {}
    }
  }
}
