/*
 * Fixed ARGB brand colors used by the dark and light color schemes in Theme.kt. Each dark constant
 * has a light counterpart with the same role.
 */
package cn.prilezo.ycmusics.ui.theme

import androidx.compose.ui.graphics.Color

// ==================== 暗色 ====================
val BrandTealDark           = Color(0xFF53D9C3)
val BrandTealContainerDark  = Color(0xFF0F5E52)
val BrandOnTealDark         = Color(0xFF00382E)
val BrandBgDark             = Color(0xFF101418)
/**
 * This has the same value as BrandBgDark, so the dark background and surface look identical.
 */
val BrandSurfaceDark        = Color(0xFF101418)
val BrandOnSurfaceDark      = Color(0xFFE2E6EA)
val BrandSurfaceVariantDark       = Color(0xFF434A50)
val BrandOnSurfaceVariantDark     = Color(0xFFBFC9C9)

// ==================== 亮色 ====================
val BrandTealLight          = Color(0xFF00695C)
val BrandTealContainerLight = Color(0xFFB8F2E4)
val BrandOnTealLight        = Color(0xFFFFFFFF)
val BrandBgLight            = Color(0xFFF6FAF8)
val BrandSurfaceLight       = Color(0xFFFAFDFB)
val BrandOnSurfaceLight     = Color(0xFF171D1C)
val BrandSurfaceVariantLight  = Color(0xFFDBE5E1)
val BrandOnSurfaceVariantLight = Color(0xFF3F4947)
