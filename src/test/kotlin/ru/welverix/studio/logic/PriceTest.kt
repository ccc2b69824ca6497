package ru.welverix.studio.logic

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.VideoModel

/** The prices the forms show before a job is sent. */
class PriceTest {
    @Test
    fun moneyShowsKopecksOnlyWhenThereAreAny() {
        assertEquals("1234.50", money(1234.5))
        assertEquals("100", money(100.0))
        // Rounded first, so 0.999 reads as a whole rouble.
        assertEquals("1", money(0.999))
    }

    @Test
    fun imagePriceSpendsTheFreeAllowanceFirst() {
        val model = ImageModel(
            id = "m", userPrice = 10.0, freeLimit = 3,
            supportsResolution = true, resolutionPrices = mapOf("2K" to 15.0),
        )
        assertEquals("Бесплатно · осталось 1", imagePriceText(model, 1, "2K", mapOf("m" to 2)))
        assertEquals("30 · осталось 1", imagePriceText(model, 3, "2K", mapOf("m" to 2)))
        // At most four pictures are priced, and a tier with no price of its own costs the base price.
        assertEquals(ImageQuote(40.0, 0), imageQuote(model, 9, "1K", mapOf("m" to 5)))
        // Tier prices apply only to models that take a resolution.
        assertEquals("10", imagePriceText(model.copy(supportsResolution = false, freeLimit = null), 1, "2K", emptyMap()))
        assertEquals("7.50", imagePriceText(ImageModel(id = "z", priceAfterLimit = 7.5), 1, "", emptyMap()))
    }

    @Test
    fun videoPriceUsesCreditRatesForSeedanceAndTheTableOtherwise() {
        val seedance = VideoModel(
            seedance = true, durationMax = 12,
            creditRates = mapOf("720p" to mapOf("output" to 10.0, "with_video" to 20.0), "480p" to mapOf("output" to 10.0)),
            prices = mapOf("5" to mapOf("1080p" to 99.0)),
        )
        assertEquals(24.48, videoPrice(seedance, "5", "720p"), 0.0)
        assertEquals(58.75, videoPrice(seedance, "auto", "720p"), 0.0)
        // Reference clips are billed on top of the duration, at the with_video rate where there is one.
        assertEquals(78.34, videoPrice(seedance, "5", "720p", 3.0), 0.0)
        assertEquals(39.17, videoPrice(seedance, "5", "480p", 3.0), 0.0)
        assertEquals("99", videoPriceText(seedance, "5", "1080p"))
        assertEquals("99", videoPriceText(seedance.copy(seedance = false, creditRates = mapOf("1080p" to mapOf("output" to 1.0))), "5", "1080p"))
        assertEquals("", videoPriceText(seedance, "10", "1080p"))
    }
}
