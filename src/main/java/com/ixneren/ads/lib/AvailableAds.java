/*
 * Holds the ads chosen for one app: id lists for the offerwall, full-screen and incentivized
 * placements, plus the full offer list those ids point into. getRelevantAds builds it from an
 * AdsConfiguration, dropping offers rejected by an OfferFilter and full-screen image URLs for
 * other languages. The id lists are resolved through offersById, a transient index that
 * updateOffersIndex rebuilds whenever offers is set or read back. serialize and deserialize store
 * the object as Gson JSON in the file sav8 under a given directory.
 */
package com.ixneren.ads.lib;

import app.util.FileUtils;

import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 当前应用可用的广告集合，可序列化存储于本地文件中
 */
public class AvailableAds {
    private static final String TAG = AvailableAds.class.getSimpleName();
    // 声明存储的对象对应的文件名
    private static final String ADS = "sav8";

    /**
     * Each id list holds offer ids, which are looked up in offersById, not the Offer objects
     * themselves.
     */
    private List<String> offerwallOfferIds;
    private String offerwallName;
    private List<String> fullScreenOfferIds;
    private List<String> incentivizedDownloadIds;

    private List<Offer> offers;
    /**
     * Gson skips transient fields when writing and reading, so this index must be rebuilt from
     * offers after every change or deserialization.
     */
    transient Map<String, Offer> offersById = new HashMap<String, Offer>();

    transient Random random = new Random();

    /**
     * 从指定目录中的广告文件读取一个该类的实例
     *
     * @param path 广告文件所在的目录
     * @return 该类的一个实例
     * @throws IOException 若指定的文件无法读取抛出异常
     */
    static AvailableAds deserialize(String path) throws IOException {
        // 获取到存储于 sav8 中的资源文件
        String fileName = FileUtils.joinPaths(path, ADS);
        // 将上述的文件转为一个文本字符串的格式
        String fileContent = FileUtils.readTextFile(fileName);
        //获取 GSON 格式化工具
        Gson gson = new Gson();
        // 将应用配置文件的内容赋予该类
        AvailableAds availableAds = gson.fromJson(fileContent, AvailableAds.class);
        // Without rebuilding the index here, every id lookup would return null after loading.
        availableAds.updateOffersIndex();
        return availableAds;
    }

    /**
     * 从给定的广告标识列表中随机选取一个广告
     *
     * @return 随机选中的广告，列表为空或不存在时返回空
     */
    private Offer getRandomOfferFromList(List<String> offerIds) {
        if (offerIds == null) {
            return null;
        }
        // The pick uses a uniform index from 0 to size - 1; an id with no matching offer yields
        // null.
        int size = offerIds.size();
        if (size == 0) {
            return null;
        }
        // 随机获取一个
        return offersById.get(offerIds.get(random.nextInt(size)));
    }

    /**
     * 根据广告配置和应用的包名确定需要显示的广告，并移除被过滤掉的广告
     *
     * @throws ConfigException 若找不到策略指定的广告墙
     */
    static AvailableAds getRelevantAds(AdsConfiguration adConfig, String packageId, OfferFilter offersFilter)
            throws ConfigException {
        AvailableAds ads = new AvailableAds();
        AppAdPolicy policy = adConfig.getPolicyForPackageId(packageId);
        // setOffers also builds the id index over the configuration's offer list.
        ads.setOffers(adConfig.getOffers());
        //setup offerwall offers
        String offerwallName = policy.getOfferwallName();
        OfferWall offerWall = adConfig.getOfferwallByName(offerwallName);
        // A policy that names an unknown offerwall fails the whole call rather than leaving the
        // offerwall empty.
        if (offerWall == null) {
            throw new ConfigException("Can't find offerwall: " + offerwallName + " specified by policy. ");
        }
        ads.offerwallOfferIds = offerWall.getOfferIds();
        ads.offerwallName = offerWall.getName();
        //setup fullscreen offers
        ads.fullScreenOfferIds = policy.getFullscreenOfferIds();
        //setup incentivized offers
        ads.incentivizedDownloadIds = policy.getIncentivizedOfferIds();

        // 移除被过滤的广告，并删除非当前语言的全屏图片
        Set<String> excludedOfferIds = new HashSet<String>();
        List<Offer> offers = ads.getOffers();
        // Walks backwards so that removing index i leaves the not-yet-visited entries 0 to i - 1
        // in place.
        for (int i = offers.size() - 1; i >= 0; i--) {
            Offer offer = offers.get(i);
            if (offersFilter.shouldExclude(offer)) {
                offers.remove(i);
                // Excluded ids are collected so they can be removed from each id list after the
                // loop.
                excludedOfferIds.add(offer.getId());
            }
            // Removing from a map's key set removes those language entries from the map returned
            // by getLocalizedFullScreenUrls; this step also runs for offers that were just
            // excluded.
            Set<String> languages = offer.getLocalizedFullScreenUrls().keySet();
            // Languages are collected first because removing from the key set during the for-each
            // could throw ConcurrentModificationException.
            List<String> languagesToRemove = new LinkedList<String>();
            for (String language : languages) {
                // The comparison uses the key lower-cased with Locale.US, so a key "EN" would
                // match a currentLanguage of "en".
                if (!language.toLowerCase(Locale.US).equals(Offer.currentLanguage)) {
                    new StringBuilder().append("removing FS for language: ").append(language);
                    languagesToRemove.add(language);
                }
            }
            languages.removeAll(languagesToRemove);
        }
        ads.fullScreenOfferIds.removeAll(excludedOfferIds);
        // incentivizedDownloadIds is filtered only when it is non-null and non-empty.
        if (ads.hasIncentivizedDownloadOffers()) {
            ads.incentivizedDownloadIds.removeAll(excludedOfferIds);
        }

        ads.offerwallOfferIds.removeAll(excludedOfferIds);

        return ads;
    }

    private void setOffers(List<Offer> offers) {
        this.offers = offers;
        updateOffersIndex();
    }

    /**
     * Offers that share an id collapse to the last one in list order.
     */
    private void updateOffersIndex() {
        offersById.clear();
        for (Offer offer : offers) {
            offersById.put(offer.getId(), offer);
        }
    }

    Offer getOfferById(String offerId) {
        return offersById.get(offerId);
    }

    List<Offer> getOffers() {
        return offers;
    }

    /**
     * 获取所要展示的广告墙对象的显示名称
     *
     * @return 广告墙对象的名称
     */
    public String getOfferwallName() {
        return offerwallName;
    }

    /**
     * @return 广告墙中所能够展示的广告对象的标识
     */
    public List<String> getOfferwallOfferIds() {
        return offerwallOfferIds;
    }

    /**
     * 将全屏广告中所能够展示的内容随机的返回出来
     *
     * @return 随机的全屏的广告对象
     */
    public Offer getRandomFullScreenOffer() {
        // Returns null when there are no full-screen ids.
        return getRandomOfferFromList(fullScreenOfferIds);
    }

    /**
     * 从激励广告中随机选取一个以展示
     *
     * @return 随机的激励广告对象
     */
    public Offer getRandomIncentivizedOffer() {
        return getRandomOfferFromList(incentivizedDownloadIds);
    }

    /**
     * 查看是否有可供展示的全屏广告
     *
     * @return 若存在全屏广告则返回 true 否则返回 false
     */
    public boolean hasFullScreenOffers() {
        // A null list and an empty list both count as having no offers.
        return fullScreenOfferIds != null && !fullScreenOfferIds.isEmpty();
    }

    /**
     * 查看激励对象列表中是否有激励广告对象
     *
     * @return 若含有激励广告则返回 true 否则返回 false
     */
    public boolean hasIncentivizedDownloadOffers() {
        return incentivizedDownloadIds != null && !incentivizedDownloadIds.isEmpty();
    }

    public boolean hasOfferWall() {
        return offerwallOfferIds != null && !offerwallOfferIds.isEmpty();
    }

    /**
     * 将现有的对象序列化存储进广告文件
     *
     * @param path 广告文件所在的目录
     * @throws IOException 若指定的文件无法写入
     */
    void serialize(String path) throws IOException {
        // Only non-transient fields are written, and the writer is closed even if append throws.
        String jsonString = new Gson().toJson(this);
        String fileName = FileUtils.joinPaths(path, ADS);
        FileWriter fileWriter = new FileWriter(fileName);
        try {
            fileWriter.append(jsonString);
        } finally {
            fileWriter.close();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Null fields are omitted; when offers is null, the text ends with ", ]".
        builder.append("AvailableAds [");
        if (offerwallName != null) {
            builder.append("offerwallName=");
            builder.append(offerwallName);
            builder.append(", ");
        }
        if (offerwallOfferIds != null) {
            builder.append("offerwallOfferIds=");
            builder.append(offerwallOfferIds);
            builder.append(", ");
        }
        if (fullScreenOfferIds != null) {
            builder.append("fullScreenOfferIds=");
            builder.append(fullScreenOfferIds);
            builder.append(", ");
        }
        if (incentivizedDownloadIds != null) {
            builder.append("incentivizedDownloadIds=");
            builder.append(incentivizedDownloadIds);
            builder.append(", ");
        }
        if (offers != null) {
            builder.append("offers=");
            builder.append(offers);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 用于过滤不应展示的广告
     */
    public interface OfferFilter {
        /**
         * @param offer 需要进行测试的广告对象
         *
         * @return true 则代表需要将其过滤掉否则应该返回 false
         */
        boolean shouldExclude(Offer offer);
    }
}
